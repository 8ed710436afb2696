/*
 * Sums numeric metric values per dimension combination inside a Hive aggregation. Each row brings
 * a col map of dimension values, a data map of metric strings, and an extend map from a
 * combination id to a comma-separated list of dimension names. The evaluator turns each
 * combination into a key such as "1002;nativeapp||apk||" and adds every metric into a per-key map
 * of running totals, which are stored as strings. Hive calls init, iterate for each row,
 * terminatePartial to ship a partial map, merge to fold partials together, and terminate for the
 * final map. getDimInfo and main rebuild the same keys outside Hive on sample rows.
 */
package udaf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.hadoop.hive.ql.exec.UDAF;
import org.apache.hadoop.hive.ql.exec.UDAFEvaluator;

/**
 * 按维度组合累加指标值的 UDAF
 */
public class PlayRGI extends UDAF {
	/**
	 * results holds the running totals that iterate builds and merge folds into. sb is a scratch
	 * buffer that is reused for every key.
	 */
	public static class Evaluator implements UDAFEvaluator {

		// 获取待处理的维度指标
		private Map<String, Map<String, String>> results;
		/**
		 * Maps each combination id to its dimension names. It is parsed once, from the first row
		 * that has data, and init does not reset it. Later rows' extend maps are therefore not
		 * read.
		 */
		private Map<String, List<String>> keys;
		private StringBuffer sb;

		public Evaluator() {
			super();
			init();
		}

		/**
		 * Starts a fresh totals map for a new group. keys is left as it is, so the combinations
		 * parsed earlier stay in use.
		 */
		public void init() {
			results = new HashMap<String, Map<String, String>>();
			sb = new StringBuffer();
		}

		public boolean iterate(Map<String, String> col,	Map<String, String> datas,
				Map<String, String> extend) {
			// Hive hands in a row of nulls when a group has no rows; it adds nothing.
			if (datas == null) {
				return true;
			}
			// Parsing waits until here because extend only arrives with a row. For example,
			// "product,product_type" becomes [product, product_type].
			if (keys == null) {
				keys = new HashMap<String, List<String>>();
				for (Entry<String, String> entry : extend.entrySet()) {
					keys.put(entry.getKey(), Arrays.asList(entry.getValue().split(",")));
				}
			}
			for (Entry<String, String> data : datas.entrySet()) {
				String dataKey = data.getKey();
				// A metric value that is not numeric fails the row with a NumberFormatException.
				Double dataVal = Double.valueOf(data.getValue());
				for (Entry<String, List<String>> entry : keys.entrySet()) {
					// Clears the shared buffer before each combination, so keys built in earlier
					// passes do not leak into this one.
					sb.setLength(0);
					sb.append(entry.getKey()).append(";");
					List<String> fields = entry.getValue();
					for (String field : fields) {
						// A dimension that is missing from col is appended as the text "null". For
						// id 1002 with product=nativeapp and product_type=apk, the key is
						// "1002;nativeapp||apk||".
						sb.append(col.get(field)).append("||");
					}
					// The first time a key or metric is seen, its value is stored. After that, it
					// is added to the stored total. Values go through Double, so "1" is stored as
					// "1.0", and "1.0" plus 1 becomes "2.0".
					Map<String, String> result = results.get(sb.toString());
					if (result == null) {
						result = new HashMap<String, String>();
						result.put(dataKey, String.valueOf(dataVal));
						results.put(sb.toString(), result);
					} else {
						if (result.get(dataKey) == null) {
							result.put(dataKey, String.valueOf(dataVal));
						} else {
							result.put(dataKey, String.valueOf(Double.valueOf(result.get(dataKey)) + dataVal));
						}
					}

				}
			}
			return true;
		}

		public Map<String, Map<String, String>> terminatePartial() {
			// Returns null rather than an empty map when no row added anything. merge skips a null
			// partial.
			return results.isEmpty() ? null : results;
		}

		public boolean merge(Map<String, Map<String, String>> o) {
			System.out.println("merge" + o);
			if (o != null) {
				for (Map.Entry<String, Map<String, String>> entry : o.entrySet()) {
					String key = entry.getKey();
					Map<String, String> newVals = entry.getValue();
					Map<String, String> result = results.get(key);
					if (result == null) {
						// Stores a copy, so later additions into results do not change the inner
						// map of the incoming partial.
						results.put(key, mapCopy(newVals));
					} else {
						for (Entry<String, String> vals : newVals.entrySet()) {
							// A metric this group has not seen yet keeps the incoming string
							// unchanged. A metric it has seen is summed through Double.
							if (result.get(vals.getKey()) == null) {
								result.put(vals.getKey(), vals.getValue());
								continue;
							}
							result.put(vals.getKey(), String.valueOf(Double.valueOf(vals.getValue())
									+ Double.valueOf(result.get(vals.getKey()))));
						}
						
					}
				}
			}
			System.out.println("results" + results);
			return true;
		}

		public Map<String, Map<String, String>> terminate() {
			System.out.println("terminate" + (results.isEmpty() ? null : results));
			// Returns null for a group with no totals, matching terminatePartial.
			return results.isEmpty() ? null : results;
		}
		/**
		 * Makes a shallow copy. The keys and values are strings, so copying the entries is enough
		 * to keep the maps independent.
		 */
		public Map<String, String> mapCopy(Map<String, String> map) {
			Map<String, String> newMap = new HashMap<String, String>();
			for (Entry<String, String> entry : map.entrySet()) {
				newMap.put(entry.getKey(), entry.getValue());
			}
			return newMap;
		}
	}

	/**
	 * 
	 * @param behv 传入的每个用户行为的HASHMAP
	 * @return key 形如 1001;product|| 或 1002;product||product_type||，value 为对应的 data
	 */
	public static HashMap<String, Map<String, String>> getDimInfo(HashMap<String, HashMap<String, String>> behv) {
		// Builds one key per combination from extend and col, in the same form as iterate. Each
		// key maps to the row's data map itself, not a copy. When a key repeats, the first entry
		// is kept.
		System.out.println("getDimInfo  behv" + behv);
		HashMap<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		Map<String, String> mapping = behv.get("extend");
		String[] arrayStr = new String[0];
		Set<String> keys = mapping.keySet();
		StringBuffer sb = new StringBuffer();
		String newKey = "";
		for (String key : keys) {
			try {
				arrayStr = mapping.get(key).split(",");
				sb.append(key + ";");
				for (int i = 0; i < arrayStr.length; i++) {
					sb.append(behv.get("col").get(arrayStr[i]));
					sb.append("||");
				}
				newKey = sb.toString();
			} catch (Exception e) {
				System.out.println("Exception" + e);
				System.out.println("value" + behv);
			}

			if (!result.containsKey(newKey)) {

				result.put(newKey, behv.get("data"));
			}
			// Starts each combination with an empty buffer, so its key does not include the
			// previous one.
			sb = new StringBuffer(); //为下一次循环重新申请新的空间

		}
		return result;
	}

	/**
	 * Runs on seven sample rows; the first and last share the same col and data maps. It computes
	 * the totals twice, once with a copy of iterate's loop and once through getDimInfo, and prints
	 * both. req_ct sums to 0+1+0+0+1+1+0 = 3, so both "1001;nativeapp||" and
	 * "1002;nativeapp||apk||" end with req_ct "3.0" and 60_play "0.0".
	 */
	public static void main(String[] args) {
		// 测试数据

		ArrayList<HashMap<String, Map<String, String>>> list = new ArrayList<HashMap<String, Map<String, String>>>();

		// 初始化map

		Map<String, String> colnew = new HashMap<String, String>();

		Map<String, String> datanew = new HashMap<String, String>();

		Map<String, String> extendnew = new HashMap<String, String>();

		extendnew.put("1001", "product");
		extendnew.put("1002", "product,product_type");

		// 测试数据

		HashMap<String, Map<String, String>> hashMap = new HashMap<String, Map<String, String>>();

		colnew.put("product", "nativeapp");
		colnew.put("product_type", "apk");
		datanew.put("req_ct", "0");
		datanew.put("60_play", "0");
		hashMap.put("col", colnew);
		hashMap.put("data", datanew);
		hashMap.put("extend", extendnew);
		list.add(hashMap);
		hashMap = new HashMap<String, Map<String, String>>();
		Map<String, String> colnew1 = new HashMap<String, String>();
		Map<String, String> datanew1 = new HashMap<String, String>();
		colnew1.put("product", "nativeapp");
		colnew1.put("product_type", "apk");
		datanew1.put("req_ct", "1");
		datanew1.put("60_play", "0");
		hashMap.put("col", colnew1);
		hashMap.put("data", datanew1);
		hashMap.put("extend", extendnew);
		list.add(hashMap);
		hashMap = new HashMap<String, Map<String, String>>();
		Map<String, String> colnew2 = new HashMap<String, String>();
		Map<String, String> datanew2 = new HashMap<String, String>();
		colnew2.put("product", "nativeapp");
		colnew2.put("product_type", "apk");
		datanew2.put("req_ct", "0");
		datanew2.put("60_play", "0");
		hashMap.put("col", colnew2);
		hashMap.put("data", datanew2);
		hashMap.put("extend", extendnew);
		list.add(hashMap);

		hashMap = new HashMap<String, Map<String, String>>();
		Map<String, String> colnew3 = new HashMap<String, String>();
		Map<String, String> datanew3 = new HashMap<String, String>();
		colnew3.put("product", "nativeapp");
		colnew3.put("product_type", "apk");
		datanew3.put("req_ct", "0");
		datanew3.put("60_play", "0");
		hashMap.put("col", colnew3);
		hashMap.put("data", datanew3);
		hashMap.put("extend", extendnew);
		list.add(hashMap);
		
		hashMap = new HashMap<String, Map<String, String>>();
		Map<String, String> colnew4 = new HashMap<String, String>();
		Map<String, String> datanew4 = new HashMap<String, String>();
		colnew4.put("product", "nativeapp");
		colnew4.put("product_type", "apk");
		datanew4.put("req_ct", "1");
		datanew4.put("60_play", "0");
		hashMap.put("col", colnew4);
		hashMap.put("data", datanew4);
		hashMap.put("extend", extendnew);
		list.add(hashMap);
		
		hashMap = new HashMap<String, Map<String, String>>();
		Map<String, String> colnew5 = new HashMap<String, String>();
		Map<String, String> datanew5 = new HashMap<String, String>();
		colnew5.put("product", "nativeapp");
		colnew5.put("product_type", "apk");
		datanew5.put("req_ct", "1");
		datanew5.put("60_play", "0");
		hashMap.put("col", colnew5);
		hashMap.put("data", datanew5);
		hashMap.put("extend", extendnew);
		list.add(hashMap);
		
		hashMap = new HashMap<String, Map<String, String>>();
		hashMap.put("col", colnew);
		hashMap.put("data", datanew);
		hashMap.put("extend", extendnew);
		list.add(hashMap);

		Map<String, Map<String, String>> results = new HashMap<String, Map<String, String>>();
		StringBuffer sb = new StringBuffer();
		Map<String, List<String>> keys = new HashMap<String, List<String>>();
		// As in iterate, the combinations come from the first row only.
		for (Entry<String, String> entry : list.get(0).get("extend").entrySet()) {
			keys.put(entry.getKey(), Arrays.asList(entry.getValue().split(",")));
		}

		for (int i = 0; i < list.size(); i++) {
			for (Entry<String, String> data : list.get(i).get("data").entrySet()) {
				String dataKey = data.getKey();
				Double dataVal = Double.valueOf(data.getValue());
				for (Entry<String, List<String>> entry : keys.entrySet()) {
					sb.setLength(0);
					sb.append(entry.getKey()).append(";");       //将前面说的; 和| |连接
					List<String> fields = entry.getValue();
					for (String field : fields) {
						sb.append(list.get(i).get("col").get(field)).append("||");  
					}
					System.out.println(sb.toString());
					Map<String, String> result = results.get(sb.toString());
					if (result == null) {
						result = new HashMap<String, String>();
						result.put(dataKey, String.valueOf(dataVal));
						results.put(sb.toString(), result);
					} else {
						if (result.get(dataKey) == null) {
							result.put(dataKey, String.valueOf(dataVal));
						} else {
							result.put(dataKey, String.valueOf(Double.valueOf(result.get(dataKey)) + dataVal));
						}
					}

				}
			}
			System.out.println(results);
		}
		HashMap<String, Map<String, String>> ht = null;
		HashMap<String, Map<String, String>> ht_result = new HashMap<String, Map<String, String>>();

		for (int i = 0; i < list.size(); i++) {

			ht = getDimInfo((HashMap<String, HashMap<String, String>>) (HashMap) list.get(i));

			Set<String> keys_n = ht.keySet();

			for (String key : keys_n) {
				Map<String, String> value = ht.get(key);
				// Copies the row's data so that summing into ht_result does not write into the
				// sample maps. This matters because the first and last rows share datanew.
				Map<String, String> valuenew = new HashMap<String, String>();
				for (String keynew : value.keySet()) {
					valuenew.put(keynew, value.get(keynew));
				}

				if (!ht_result.containsKey(key)) {
					ht_result.put(key, valuenew);
				} else {
					// Walks the metrics already stored for the key and looks each one up in the
					// new row. A metric that appears only in the new row is not added.
					Set<String> resultKeys = ht_result.get(key).keySet();
					for (String resultKey : resultKeys) {
						double last = Double.valueOf(ht_result.get(key).get(resultKey));
						double now = Double.valueOf(valuenew.get(resultKey));
						double sum = (last + now);
						ht_result.get(key).put(resultKey, String.valueOf(sum));
					}

				}
			}

		}
		System.out.println("jdoe");
		
		// Should print the same totals as the first pass, for example req_ct "3.0" under each key.
		System.out.println("ht_result " + ht_result);
	}
}
