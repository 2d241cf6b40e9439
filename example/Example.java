// What a caller does: takes a DAO, inserts a customer of the sample model (KayaSample.xme),
// selects it back and prints the rows. Run from the repository root as the README says.
import com.dalmevo.bean.Mapping;
import com.dalmevo.bean.Paramater;
import com.dalmevo.dao.KayaSQLExecute;

import java.util.HashMap;
import java.util.Map;

public class Example {

	public static void main(String[] args) {
		KayaSQLExecute kayaSQLExecute = new KayaSQLExecute();

		Map<String, Object> customer = new HashMap<String, Object>();
		customer.put("code", "EX001");
		customer.put("name", "Example customer");
		customer.put("shopName", "Main street");
		Mapping mapping = new Mapping();
		mapping.setKeys(customer);
		mapping.setPropertys(customer);
		Paramater paramater = new Paramater();
		paramater.setId("id-0065-00000002");
		paramater.setMapping(mapping);

		// the rows of an earlier run go first, so that the example can run again
		kayaSQLExecute.deleteByBusinessKey(paramater);
		kayaSQLExecute.insert(paramater);
		for (Map<String, String> row : kayaSQLExecute.selectByBusinessKeys(paramater)) {
			System.out.println(row);
		}
	}
}
