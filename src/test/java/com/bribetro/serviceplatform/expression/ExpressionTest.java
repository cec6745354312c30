/*
 * Parses typed expression texts through ExpressionFactory and checks their values in two ways: per
 * document with evaluate, and across a small in-memory Lucene index with the expression
 * collectors. Names in a text resolve against the named-expression map and the float value sources
 * that the tests fill before parsing. A custom function factory can add functions. The remaining
 * tests cover operator precedence, numeric promotion, casts, switchif, aggregates folded by
 * evaluateFinal, and the texts the parser refuses with a ParseException.
 */
package com.bribetro.serviceplatform.expression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bribetro.serviceplatform.expression.fieldSource.FloatExpressionFieldSource;
import com.bribetro.serviceplatform.expression.fieldSource.FloatValueSource;
import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.booleans.BooleanExpressionNode;
import com.bribetro.serviceplatform.expression.node.ints.IntExpressionNode;
import com.bribetro.serviceplatform.expression.parse.ParseException;
import com.bribetro.serviceplatform.expression.serviceplatform.BooleanSPExpression;
import com.bribetro.serviceplatform.expression.serviceplatform.DoubleExpressionCollector;
import com.bribetro.serviceplatform.expression.serviceplatform.DoubleSPExpression;
import com.bribetro.serviceplatform.expression.serviceplatform.ExpressionCollector;
import com.bribetro.serviceplatform.expression.serviceplatform.ExpressionFactory;
import com.bribetro.serviceplatform.expression.serviceplatform.FloatSPExpression;
import com.bribetro.serviceplatform.expression.serviceplatform.IntSPExpression;
import com.bribetro.serviceplatform.expression.serviceplatform.SPExpression;
import com.bribetro.serviceplatform.expression.serviceplatform.StringExpressionCollector;
import com.bribetro.serviceplatform.expression.serviceplatform.StringSPExpression;
import com.bribetro.serviceplatform.request.Request.FieldType;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExpressionTest {
	/**
	 * Built once by index() and read by every test; reader.document(i) is the i-th added document.
	 */
	private static IndexReader reader;
	/**
	 * Named expressions a text can refer to; JUnit 4 makes a new instance for each test, so what
	 * one test puts here is gone in the next.
	 */
	private final Map<String, SPExpression> named = new HashMap<String, SPExpression>();
	/**
	 * Float value sources offered to the parser; floatExpressionAsValueSourceBeforeNamedExpression
	 * shows that one of these wins over a named expression of the same name.
	 */
	private final Map<String, FloatValueSource> floats = new HashMap<String, FloatValueSource>();
	/**
	 * Null unless customFunctionFromFactory sets it, so by default no custom function name parses.
	 */
	private CustomFunctionNodeFactory functions;

	/** Three documents in two segments (the first alone), so segment doc ids repeat: n 1 2 3, x 0.5 1.5 2.5, d 1.25 2.5 3.75, ok true false true, s a b c. */
	@BeforeClass
	public static void index() throws Exception {
		RAMDirectory dir = new RAMDirectory();
		IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()));
		for (int i = 0; i < 3; i++) {
			Document doc = new Document();
			// Each value is built as text: for i = 1, x is 1.5, d is 1.25 * 2 = 2.5, ok is false
			// and s is b.
			String[][] fields = { { "n", "" + (i + 1) }, { "x", "" + (i + 0.5) }, { "d", "" + 1.25 * (i + 1) }, { "ok", "" + (i != 1) }, { "s", "" + (char) ('a' + i) } };
			// NOT_ANALYZED keeps each value as one term, and Store.YES keeps it readable through
			// reader.document.
			for (String[] f : fields) doc.add(new Field(f[0], f[1], Field.Store.YES, Field.Index.NOT_ANALYZED));
			w.addDocument(doc);
			if (i == 0) {
				w.commit();
			}
		}
		w.close();
		// Opened after close, so the reader sees all three documents.
		reader = IndexReader.open(dir);
	}

	private SPExpression parse(String text, FieldType type) throws Exception {
		// Only the float sources are shared with the test; the other four maps start empty on each
		// call.
		ValueSources vs = new ValueSources(new HashMap<>(), floats, new HashMap<>(), new HashMap<>(), new HashMap<>());
		// Each call parses afresh against the current named map and functions, so a test must fill
		// them before parsing.
		return ExpressionFactory.getExpressionFromString(text, type, null, functions, new HashMap<>(), named, vs, null);
	}

	private static <C extends ExpressionCollector> C search(C c) throws Exception {
		// MatchAllDocsQuery hands all three documents, across both segments, to the collector.
		new IndexSearcher(reader).search(new MatchAllDocsQuery(), c);
		return c;
	}

	/** Checks the values of a [double] text over the three documents, by DoubleExpressionCollector. */
	private void assertDoubles(String text, double... expected) throws Exception {
		// TopScoreDocCollector.create(3, true) keeps up to three hits, enough for the whole index.
		DoubleExpressionCollector c = search(new DoubleExpressionCollector((DoubleSPExpression) parse(text, FieldType.TYPE_DOUBLE), TopScoreDocCollector.create(3, true)));
		// A delta of 0 asks for exact equality; the inputs 0.5, 1.25 and their products and sums
		// are exact in binary, so no rounding enters.
		assertArrayEquals(expected, new double[] { (Double) c.getVal(0), (Double) c.getVal(1), (Double) c.getVal(2) }, 0);
	}

	/** Evaluates a text without variables. */
	private Object eval(String text, FieldType type) throws Exception {
		SPExpression e = parse(text, type);
		// An empty document is enough because the text names no field.
		Document doc = new Document();
		// The cast must match the type passed to parse, because the factory returns the expression
		// class of that type.
		switch (type) {
		case TYPE_INT: return ((IntSPExpression) e).evaluate(doc);
		case TYPE_FLOAT: return ((FloatSPExpression) e).evaluate(doc);
		case TYPE_DOUBLE: return ((DoubleSPExpression) e).evaluate(doc);
		case TYPE_BOOLEAN: return ((BooleanSPExpression) e).evaluate(doc);
		default: return ((StringSPExpression) e).evaluate(doc);
		}
	}

	@Test
	public void doubleExpressionOverIndex() throws Exception {
		// Per document, d * n + x: 1.25*1+0.5 = 1.75, 2.5*2+1.5 = 6.5, 3.75*3+2.5 = 13.75.
		assertDoubles("[double] d * [int] n + [float] x", 1.75, 6.5, 13.75);
		assertEquals(6.5, ((DoubleSPExpression) parse("[double] d * [int] n + [float] x", FieldType.TYPE_DOUBLE)).evaluate(reader.document(1)), 0);
	}

	@Test
	public void stringExpressionOverIndex() throws Exception {
		// strcatws joins the later arguments with the first one, so for the second document b, 2
		// and false become b-2-false.
		StringExpressionCollector c = search(new StringExpressionCollector((StringSPExpression) parse("[string] strcatws('-', s, [int] n, [bool] ok)", FieldType.TYPE_STRING), TopScoreDocCollector.create(3, true)));
		assertEquals("a-1-true b-2-false c-3-true", c.getVal(0) + " " + c.getVal(1) + " " + c.getVal(2));
		assertEquals("c-3-true", ((StringSPExpression) parse("[string] strcatws('-', s, [int] n, [bool] ok)", FieldType.TYPE_STRING)).evaluate(reader.document(2)));
	}

	@Test
	public void intExpressionAsNamedVariable() throws Exception {
		// twice is n * 2, so the double text below gives 2 + 0.5, 4 + 0.5 and 6 + 0.5.
		named.put("twice", parse("[int] n * 2", FieldType.TYPE_INT));
		assertDoubles("[double] [int] twice + 0.5", 2.5, 4.5, 6.5);
		assertEquals(6, ((IntSPExpression) named.get("twice")).evaluate(reader.document(2)));
	}

	@Test
	public void floatExpressionAsValueSourceBeforeNamedExpression() throws Exception {
		FloatSPExpression w = (FloatSPExpression) parse("[float] x * 2", FieldType.TYPE_FLOAT);
		// x * 2 gives 1, 3 and 5, and adding 1 yields the expected 2, 4 and 6; the named w of 100
		// would give 101.
		floats.put("w", new FloatExpressionFieldSource("w", w));
		named.put("w", parse("[float] 100.0f", FieldType.TYPE_FLOAT));
		assertDoubles("[double] [float] w + 1", 2, 4, 6);
		// x of the second document is 1.5, and 1.5 * 2 = 3.
		assertEquals(3f, w.evaluate(reader.document(1)), 0);
	}

	@Test
	public void booleanExpressionAsNamedVariable() throws Exception {
		// ok && n > 1 is false for n = 1, false at n = 2 because ok is false there, and true for n
		// = 3, hence 0, 0, 1.
		named.put("big", parse("[bool] ok && [int] n > 1", FieldType.TYPE_BOOLEAN));
		assertDoubles("[double] if([bool] big, 1, 0)", 0, 0, 1);
		assertTrue(((BooleanSPExpression) named.get("big")).evaluate(reader.document(2)));
	}

	@Test
	public void precedenceAndPromotion() throws Exception {
		// Multiplication and integer division bind first: 1 + 6 - 3 = 4, with 7 / 2 truncated to
		// 3.
		assertEquals(4, eval("[int] 1 + 2 * 3 - 7 / 2", FieldType.TYPE_INT));
		// Addition binds before the shift: 1 << 3 = 8, not (1 << 2) + 1 = 5.
		assertEquals(8, eval("[int] 1 << 2 + 1", FieldType.TYPE_INT));
		// 7 / 2 stays integer division (3), while 7 / 2.0 promotes to 3.5; the sum is 6.5.
		assertEquals(6.5, eval("[double] 7 / 2 + 7 / 2.0", FieldType.TYPE_DOUBLE));
		assertEquals(1 / 3.0f, eval("[float] 1 / 3.0f", FieldType.TYPE_FLOAT));
		assertEquals(true, eval("[bool] 1 + 2 == 3 && 2 < 2.5 | false ^ true", FieldType.TYPE_BOOLEAN));
		// Concatenation runs left to right: 1 + 2 is 3 before the string appears, then 3a gets 1
		// and 2 appended as digits, giving 3a12.
		assertEquals("3a12", eval("[string] 1 + 2 + 'a' + 1 + 2", FieldType.TYPE_STRING));
	}

	@Test
	public void casts() throws Exception {
		assertEquals(2, eval("[int] 2.9", FieldType.TYPE_INT));
		// The cast applies to 2.7 alone: 2 * 2 + 1 = 5.
		assertEquals(5, eval("[int] 1 + [int] 2.7 * 2", FieldType.TYPE_INT));
		// Narrowing to float first and widening back gives (double) 0.1f, not 0.1.
		assertEquals((double) 0.1f, eval("[double] [float] 0.1", FieldType.TYPE_DOUBLE));
		// The inner cast turns 1.5f into the string 1.5, so + true concatenates to 1.5true.
		assertEquals("1.5true", eval("[string] [string] 1.5f + true", FieldType.TYPE_STRING));
		Document doc = new Document();
		// With Index.NO the field is only stored, and evaluate still reads it from the document.
		doc.add(new Field("n", "5", Field.Store.YES, Field.Index.NO));
		// n = 5 is cast to int, 5 / 2 is integer division giving 2, then widened to 2.0.
		assertEquals(2.0, ((DoubleSPExpression) parse("[double] [int] n / 2", FieldType.TYPE_DOUBLE)).evaluate(doc), 0);
	}

	@Test
	public void switchifTakesFirstMatchElseDefault() throws Exception {
		// Both 2 > 1 and 3 > 0 hold; the first true condition wins, giving b.
		assertEquals("b", eval("[string] switchif(1 > 2, 'a', 2 > 1, 'b', 3 > 0, 'c', 'd')", FieldType.TYPE_STRING));
		// With no true condition, the trailing default 2.5 is returned.
		assertEquals(2.5, eval("[double] switchif(false, 1, 2.5)", FieldType.TYPE_DOUBLE));
	}

	@Test
	public void aggregatorFoldsForEvaluateFinal() throws Exception {
		IntSPExpression e = (IntSPExpression) parse("[int] sum(n) + 1", FieldType.TYPE_INT);
		// During evaluate, sum(n) gives the current document's n, so the values are 1+1, 2+1 and
		// 3+1.
		for (int i = 0; i < 3; i++) assertEquals(i + 2, e.evaluate(reader.document(i)));
		// evaluateFinal uses the folded total 1+2+3 = 6, and 6 + 1 = 7.
		assertEquals(7, e.evaluateFinal());
		// The aggregate must fold in either argument position of max: max(6, -100) = 6.
		for (String text : new String[] { "[int] max(sum(n), -100)", "[int] max(-100, sum(n))" }) {
			IntSPExpression m = (IntSPExpression) parse(text, FieldType.TYPE_INT);
			for (int i = 0; i < 3; i++) m.evaluate(reader.document(i));
			assertEquals(text, 6, m.evaluateFinal());
		}
	}

	@Test
	public void customFunctionFromFactory() throws Exception {
		// Returning null for any other name makes the parser refuse it, as the outside case below
		// shows.
		functions = (name, args) -> !name.equals("between") ? null : new BooleanExpressionNode() {
			public boolean evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
				List<IntExpressionNode> a = (List) args;
				// x is evaluated once and compared against both bounds, so the range is inclusive.
				int x = a.get(0).evaluate(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals, booleanAggVals);
				return a.get(1).evaluate(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals, booleanAggVals) <= x && x <= a.get(2).evaluate(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals, booleanAggVals);
			}

			public boolean evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
				return false;
			}
		};
		BooleanSPExpression e = (BooleanSPExpression) parse("[bool] between([int] n, 2, 3)", FieldType.TYPE_BOOLEAN);
		// n = 1 lies below 2; n = 2 lies within 2 to 3.
		assertFalse(e.evaluate(reader.document(0)));
		assertTrue(e.evaluate(reader.document(1)));
		assertThrows(ParseException.class, () -> parse("[bool] outside([int] n, 2, 3)", FieldType.TYPE_BOOLEAN));
		// With no factory, even between is refused.
		functions = null;
		assertThrows(ParseException.class, () -> parse("[bool] between([int] n, 2, 3)", FieldType.TYPE_BOOLEAN));
	}

	@Test
	public void refusedTokens() throws Exception {
		String[][] texts = { { "js", "[int] js('x')" }, { "lazyjs", "[string] lazyjs('x')" }, { "aggstrcatwsext", "[string] aggstrcatwsext(',', s)" }, { "aggstrcatfsps", "[string] aggstrcatfsps(s)" }, { "=", "[bool] n = 1" } };
		for (String[] t : texts) {
			// The type is picked from the text's cast prefix, so only the refused token can cause
			// the exception.
			FieldType type = t[1].startsWith("[int]") ? FieldType.TYPE_INT : t[1].startsWith("[bool]") ? FieldType.TYPE_BOOLEAN : FieldType.TYPE_STRING;
			// The message must quote the token, for example "js" for the first text.
			assertTrue(assertThrows(ParseException.class, () -> parse(t[1], type)).getMessage().contains("\"" + t[0] + "\""));
		}
	}

	@Test
	public void typeMismatches() throws Exception {
		assertThrows(ParseException.class, () -> parse("[double] 1.0", FieldType.TYPE_INT));
		assertThrows(ParseException.class, () -> parse("[int] 1 + true", FieldType.TYPE_INT));
		// A string literal cannot be cast to int.
		assertThrows(ParseException.class, () -> parse("[int] [int] 'a'", FieldType.TYPE_INT));
		named.put("v", parse("[double] 1.0", FieldType.TYPE_DOUBLE));
		// A double named expression used where an int is expected fails; any exception type is
		// accepted, but its message must say type mismatch.
		assertTrue(assertThrows(Exception.class, () -> parse("[int] v", FieldType.TYPE_INT)).getMessage().contains("type mismatch"));
	}
}
