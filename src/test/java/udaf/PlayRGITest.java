/*
 * Tests PlayRGI, an old-style Hive UDAF, by wrapping it in GenericUDAFBridge and driving the
 * resulting evaluator in COMPLETE, PARTIAL1 and FINAL modes. Each row has three map arguments:
 * dimension columns, metric values, and an extend map from an id to a comma-separated list of
 * column names. The helpers build evaluators and rows, and each test feeds rows or partials into
 * one buffer before comparing terminate output with maps from key to summed metrics. The static
 * getDimInfo and main are also called directly.
 */
package udaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFBridge;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.AggregationBuffer;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.Mode;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.junit.Test;

/**
 * Runs PlayRGI through Hive's bridge for old-style UDAFs, as Hive's FunctionRegistry joins it.
 */
public class PlayRGITest {

	/**
	 * Uses Java String keys and values, so the plain HashMaps built by map() can be passed
	 * straight in as arguments.
	 */
	private static final ObjectInspector MAP_OI = ObjectInspectorFactory.getStandardMapObjectInspector(
			PrimitiveObjectInspectorFactory.javaStringObjectInspector,
			PrimitiveObjectInspectorFactory.javaStringObjectInspector);
	private static final TypeInfo MAP_TYPE = TypeInfoFactory.getMapTypeInfo(TypeInfoFactory.stringTypeInfo,
			TypeInfoFactory.stringTypeInfo);

	/**
	 * FINAL mode takes one input, the inspector of the partial result. It gets that inspector from
	 * a fresh PARTIAL1 evaluator's init, which is the shape partials have when they pass between
	 * tasks.
	 */
	private static GenericUDAFEvaluator evaluator(Mode mode) throws Exception {
		GenericUDAFEvaluator evaluator = new GenericUDAFBridge(new PlayRGI())
				.getEvaluator(new TypeInfo[] { MAP_TYPE, MAP_TYPE, MAP_TYPE });
		ObjectInspector[] inputs = { MAP_OI, MAP_OI, MAP_OI };
		if (mode == Mode.FINAL) {
			inputs = new ObjectInspector[] { evaluator(Mode.PARTIAL1).init(Mode.PARTIAL1, inputs) };
		}
		evaluator.init(mode, inputs);
		return evaluator;
	}

	/**
	 * Reads the arguments as alternating key and value, so a repeated key keeps its last value.
	 */
	private static Map<String, String> map(String... keyValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * Id 1001 groups by product alone, and 1002 groups by product and then product_type.
	 */
	private static final Map<String, String> EXTEND = map("1001", "product", "1002", "product,product_type");

	/**
	 * Only product and req_ct vary between calls, because product_type is always apk and 60_play
	 * is always 1.
	 */
	private static void row(GenericUDAFEvaluator evaluator, AggregationBuffer buffer, String product,
			String reqCt) throws HiveException {
		evaluator.iterate(buffer, new Object[] { map("product", product, "product_type", "apk"),
				map("req_ct", reqCt, "60_play", "1"), EXTEND });
	}

	@Test
	public void sumsEachMetricPerDimensionKey() throws Exception {
		GenericUDAFEvaluator evaluator = evaluator(Mode.COMPLETE);
		AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
		row(evaluator, buffer, "nativeapp", "1");
		row(evaluator, buffer, "nativeapp", "2");
		row(evaluator, buffer, "webapp", "5");

		Object result = evaluator.terminate(buffer);

		Map<String, Map<String, String>> expected = new HashMap<String, Map<String, String>>();
		// Traced for nativeapp: req_ct is 1+2=3.0 and 60_play is 1+1=2.0, and sums come back as
		// double strings. A key is the extend id, a semicolon, then each listed column's value
		// followed by "||".
		expected.put("1001;nativeapp||", map("req_ct", "3.0", "60_play", "2.0"));
		expected.put("1002;nativeapp||apk||", map("req_ct", "3.0", "60_play", "2.0"));
		expected.put("1001;webapp||", map("req_ct", "5.0", "60_play", "1.0"));
		expected.put("1002;webapp||apk||", map("req_ct", "5.0", "60_play", "1.0"));
		assertEquals(expected, result);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mergesPartialsFromSeveralTasks() throws Exception {
		GenericUDAFEvaluator first = evaluator(Mode.PARTIAL1);
		AggregationBuffer firstBuffer = first.getNewAggregationBuffer();
		row(first, firstBuffer, "nativeapp", "1");
		GenericUDAFEvaluator second = evaluator(Mode.PARTIAL1);
		AggregationBuffer secondBuffer = second.getNewAggregationBuffer();
		row(second, secondBuffer, "nativeapp", "2");
		// This metric exists only in the second task's partial, to show that merge keeps names
		// seen in just one partial.
		second.iterate(secondBuffer, new Object[] { map("product", "nativeapp", "product_type", "apk"),
				map("only_second", "7"), EXTEND });
		Map<String, Map<String, String>> firstPartial = (Map<String, Map<String, String>>) first
				.terminatePartial(firstBuffer);
		Object secondPartial = second.terminatePartial(secondBuffer);

		GenericUDAFEvaluator last = evaluator(Mode.FINAL);
		AggregationBuffer buffer = last.getNewAggregationBuffer();
		last.merge(buffer, firstPartial);
		// The null partial sits between the real ones, and the totals below show that it adds
		// nothing.
		last.merge(buffer, null);
		last.merge(buffer, secondPartial);
		Map<String, Map<String, String>> result = (Map<String, Map<String, String>>) last.terminate(buffer);

		// The only_second value of 7 comes back as 7.0 after summing. There are two keys, one per
		// extend id, because every row has product nativeapp.
		assertEquals(map("req_ct", "3.0", "60_play", "2.0", "only_second", "7.0"), result.get("1002;nativeapp||apk||"));
		assertEquals(2, result.size());
		// The first partial still holds only its own row, and terminatePartial already gives
		// summed doubles such as "1.0".
		assertEquals(map("req_ct", "1.0", "60_play", "1.0"), firstPartial.get("1002;nativeapp||apk||"));
	}

	@Test
	public void getDimInfoGivesOneKeyPerExtendIdWithTheRowData() {
		HashMap<String, HashMap<String, String>> behv = new HashMap<String, HashMap<String, String>>();
		behv.put("col", new HashMap<String, String>(map("product", "nativeapp", "product_type", "apk")));
		behv.put("data", new HashMap<String, String>(map("req_ct", "1")));
		behv.put("extend", new HashMap<String, String>(EXTEND));

		// The "col", "data" and "extend" entries feed it. Unlike the evaluator, it copies metric
		// strings unchanged, so "1" stays "1".
		Map<String, Map<String, String>> result = PlayRGI.getDimInfo(behv);

		Map<String, Map<String, String>> expected = new HashMap<String, Map<String, String>>();
		expected.put("1001;nativeapp||", map("req_ct", "1"));
		expected.put("1002;nativeapp||apk||", map("req_ct", "1"));
		assertEquals(expected, result);
	}

	@Test
	public void mainPrintsTheSampleSums() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the byte buffer before System.out is restored.
		System.setOut(new PrintStream(printed, true));
		try {
			PlayRGI.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Only the last printed line is checked. It must start with "ht_result " and hold
		// req_ct=3.0 inside the braces of both keys, as HashMap's toString prints them.
		String[] lines = printed.toString().trim().split("\n");
		String last = lines[lines.length - 1];
		assertTrue(last, last.matches("ht_result .*1001;nativeapp\\|\\|=\\{[^}]*req_ct=3\\.0.*"));
		assertTrue(last, last.matches("ht_result .*1002;nativeapp\\|\\|apk\\|\\|=\\{[^}]*req_ct=3\\.0.*"));
	}

	@Test
	public void rulesForEmptyGroupsAbsentFieldsAndBadMetrics() throws Exception {
		GenericUDAFEvaluator evaluator = evaluator(Mode.COMPLETE);
		AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
		// What Hive does for a group with no rows.
		evaluator.aggregate(buffer, new Object[] { null, null, null });
		// An aggregate call with all-null arguments leaves nothing to return, so terminate gives
		// null.
		assertNull(evaluator.terminate(buffer));

		evaluator.iterate(buffer, new Object[] { map("product", "nativeapp"), map("req_ct", "1"), EXTEND });
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> result = (Map<String, Map<String, String>>) evaluator.terminate(buffer);
		// product_type is absent here, so the literal text "null" takes its place in the 1002 key.
		assertEquals(map("req_ct", "1.0"), result.get("1002;nativeapp||null||"));

		try {
			evaluator.iterate(buffer, new Object[] { map("product", "nativeapp"), map("req_ct", "x"), EXTEND });
			fail("a non-numeric metric is not summed");
		} catch (HiveException e) {
			// The bridge wraps the failure, so the loop walks the cause chain down to its
			// innermost exception.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(String.valueOf(cause), cause instanceof NumberFormatException);
		}
	}
}
