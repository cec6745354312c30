package com.bribetro.serviceplatform.expression.serviceplatform;

import com.bribetro.serviceplatform.expression.ExpressionTree;
import com.bribetro.serviceplatform.expression.VarContext;
import com.bribetro.serviceplatform.expression.fieldSource.BooleanExpressionFieldSource;
import com.bribetro.serviceplatform.expression.fieldSource.BooleanValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.DoubleExpressionFieldSource;
import com.bribetro.serviceplatform.expression.fieldSource.DoubleValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.FloatExpressionFieldSource;
import com.bribetro.serviceplatform.expression.fieldSource.FloatValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.IntValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.IntegerExpressionFieldSource;
import com.bribetro.serviceplatform.expression.fieldSource.StringExpressionFieldSource;
import com.bribetro.serviceplatform.expression.fieldSource.StringValueSource;
import com.bribetro.serviceplatform.expression.fieldSource.ValueSource;
import com.bribetro.serviceplatform.request.Request;
import com.bribetro.serviceplatform.resources.ServerConfigurationManager;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.search.Scorer;

/**
 * An expression bound for evaluation. Each variable of the tree, per type (int, float, double,
 * boolean, string, the order of Request.FieldType), is bound to the value source of its name in
 * the map of its type, else to the named expression of its name, else to the index field of its
 * name, read through the FieldCache of the reader that setNextReader gave.
 */
public abstract class SPExpression {
	private static final int I = 0, F = 1, D = 2, B = 3, S = 4;

	protected Map<String, Object2IntOpenHashMap<String>> externalValSources;
	protected Map<String, SPExpression> namedExprs;
	protected ServerConfigurationManager srm;
	protected SPFunctionNodeFactory nodeFactory;
	/** Per type and variable: its value source, or null and the name of its index field. */
	private final ValueSource[][] sources = new ValueSource[5][];
	private final String[][] fields = new String[5][];
	/** Per type and variable: the FieldCache array of its index field in the current reader. */
	private final Object[][] caches = new Object[5][];

	public SPExpression(List<String> intVars, List<String> floatVars, List<String> doubleVars, List<String> booleanVars, List<String> stringVars, Map<String, Object2IntOpenHashMap<String>> externalValSources, Map<String, SPExpression> namedExprs, Map<String, IntValueSource> intValueSources, Map<String, FloatValueSource> floatValueSources, Map<String, DoubleValueSource> doubleValueSources, Map<String, StringValueSource> stringValueSources, Map<String, BooleanValueSource> booleanValueSources, ServerConfigurationManager srm, SPFunctionNodeFactory nodeFactory) throws Exception {
		this.externalValSources = externalValSources;
		this.namedExprs = namedExprs;
		this.srm = srm;
		this.nodeFactory = nodeFactory;
		List<?>[] vars = { intVars, floatVars, doubleVars, booleanVars, stringVars };
		Map<?, ?>[] maps = { intValueSources, floatValueSources, doubleValueSources, booleanValueSources, stringValueSources };
		for (int t = I; t <= S; t++) {
			int n = vars[t].size();
			sources[t] = new ValueSource[n];
			fields[t] = new String[n];
			caches[t] = new Object[n];
			for (int j = 0; j < n; j++) {
				String name = (String) vars[t].get(j);
				ValueSource s = maps[t] == null ? null : (ValueSource) maps[t].get(name);
				if (s == null && namedExprs != null && namedExprs.containsKey(name)) s = bind(t, name, namedExprs.get(name));
				sources[t][j] = s;
				if (s == null) fields[t][j] = name;
			}
		}
	}

	/** A copy holds the same bindings and reads its index fields once setNextReader gives a reader. */
	public SPExpression(SPExpression e) {
		externalValSources = e.externalValSources;
		namedExprs = e.namedExprs;
		srm = e.srm;
		nodeFactory = e.nodeFactory;
		for (int t = I; t <= S; t++) {
			sources[t] = e.sources[t];
			fields[t] = e.fields[t];
			caches[t] = new Object[fields[t].length];
		}
	}

	private static ValueSource bind(int t, String name, SPExpression e) throws Exception {
		if (e.getType().ordinal() != t) throw new Exception("type mismatch: named expression " + name + " is " + e.getType() + ", its variable " + Request.FieldType.values()[t]);
		switch (t) {
		case I: return new IntegerExpressionFieldSource(name, (IntSPExpression) e);
		case F: return new FloatExpressionFieldSource(name, (FloatSPExpression) e);
		case D: return new DoubleExpressionFieldSource(name, (DoubleSPExpression) e);
		case B: return new BooleanExpressionFieldSource(name, (BooleanSPExpression) e);
		default: return new StringExpressionFieldSource(name, (StringSPExpression) e);
		}
	}

	public abstract SPExpression clone();

	public abstract ExpressionTree getExpressionTree();

	public abstract Request.FieldType getType();

	public void setNextReader(IndexReader reader, int docBase) throws IOException {
		for (int t = I; t <= S; t++) {
			for (int j = 0; j < fields[t].length; j++) {
				String f = fields[t][j];
				if (f == null) sources[t][j].setNextReader(reader, docBase);
				else caches[t][j] = t == I ? FieldCache.DEFAULT.getInts(reader, f) : t == F ? FieldCache.DEFAULT.getFloats(reader, f) : t == D ? FieldCache.DEFAULT.getDoubles(reader, f) : FieldCache.DEFAULT.getStrings(reader, f);
			}
		}
	}

	public void setScorer(Scorer scorer) {
		for (ValueSource[] ss : sources) for (ValueSource s : ss) if (s != null) s.setScorer(scorer);
	}

	private Object cache(int t, int j) throws IOException {
		if (caches[t][j] == null) throw new IOException("index field " + fields[t][j] + " read before setNextReader gave a reader");
		return caches[t][j];
	}

	/** Sets the tree's variables to their values for doc of the current reader. */
	protected void setVals(int doc, ExpressionTree tree) throws IOException {
		VarContext vc = tree.getVarContext();
		ValueSource[] s = sources[I];
		for (int j = 0; j < s.length; j++) vc.ints[j] = s[j] != null ? ((IntValueSource) s[j]).getValue(doc) : ((int[]) cache(I, j))[doc];
		s = sources[F];
		for (int j = 0; j < s.length; j++) vc.floats[j] = s[j] != null ? ((FloatValueSource) s[j]).getValue(doc) : ((float[]) cache(F, j))[doc];
		s = sources[D];
		for (int j = 0; j < s.length; j++) vc.doubles[j] = s[j] != null ? ((DoubleValueSource) s[j]).getValue(doc) : ((double[]) cache(D, j))[doc];
		s = sources[B];
		for (int j = 0; j < s.length; j++) vc.bools[j] = s[j] != null ? ((BooleanValueSource) s[j]).getValue(doc) : "true".equals(((String[]) cache(B, j))[doc]);
		s = sources[S];
		for (int j = 0; j < s.length; j++) vc.strings[j] = s[j] != null ? ((StringValueSource) s[j]).getValue(doc) : ((String[]) cache(S, j))[doc];
	}

	/** Sets the tree's variables from doc's stored fields. */
	protected void setVals(Document doc, ExpressionTree tree) throws NumberFormatException {
		VarContext vc = tree.getVarContext();
		ValueSource[] s = sources[I];
		for (int j = 0; j < s.length; j++) vc.ints[j] = s[j] != null ? ((IntValueSource) s[j]).getValue(doc) : Integer.parseInt(stored(doc, fields[I][j]));
		s = sources[F];
		for (int j = 0; j < s.length; j++) vc.floats[j] = s[j] != null ? ((FloatValueSource) s[j]).getValue(doc) : Float.parseFloat(stored(doc, fields[F][j]));
		s = sources[D];
		for (int j = 0; j < s.length; j++) vc.doubles[j] = s[j] != null ? ((DoubleValueSource) s[j]).getValue(doc) : Double.parseDouble(stored(doc, fields[D][j]));
		s = sources[B];
		for (int j = 0; j < s.length; j++) vc.bools[j] = s[j] != null ? ((BooleanValueSource) s[j]).getValue(doc) : "true".equals(doc.get(fields[B][j]));
		s = sources[S];
		for (int j = 0; j < s.length; j++) vc.strings[j] = s[j] != null ? ((StringValueSource) s[j]).getValue(doc) : doc.get(fields[S][j]);
	}

	private static String stored(Document doc, String field) {
		String v = doc.get(field);
		if (v == null) throw new NumberFormatException("no stored field " + field);
		return v;
	}
}
