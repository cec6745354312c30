/*
 * Binds the variables of an expression tree to where their values come from, and copies those
 * values into the tree before each evaluation. The constructor resolves every variable once, to
 * either a value source or an index field name, kept in parallel per-type tables. setNextReader
 * then prepares the sources or loads FieldCache arrays for one reader. setVals fills the tree's
 * VarContext for one document, either from those arrays or from a Document's stored fields.
 * Subclasses supply the typed tree and the evaluate methods.
 */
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
	/**
	 * These indexes must equal the ordinals of Request.FieldType, since bind compares them with
	 * getType().ordinal() and prints values()[type].
	 */
	private static final int TYPE_INT = 0;
	private static final int TYPE_FLOAT = 1;
	private static final int TYPE_DOUBLE = 2;
	private static final int TYPE_BOOLEAN = 3;
	private static final int TYPE_STRING = 4;

	protected Map<String, Object2IntOpenHashMap<String>> externalValSources;
	protected Map<String, SPExpression> namedExprs;
	protected ServerConfigurationManager srm;
	protected SPFunctionNodeFactory nodeFactory;
	/** Per type and variable: its value source, or null and the name of its index field. */
	private final ValueSource[][] sources = new ValueSource[5][];
	/**
	 * For each slot exactly one of sources and fields is non-null; setNextReader and both setVals
	 * test which one is null to choose how to read the value.
	 */
	private final String[][] fields = new String[5][];
	/** Per type and variable: the FieldCache array of its index field in the current reader. */
	private final Object[][] caches = new Object[5][];

	public SPExpression(List<String> intVars, List<String> floatVars, List<String> doubleVars,
			List<String> booleanVars, List<String> stringVars,
			Map<String, Object2IntOpenHashMap<String>> externalValSources, Map<String, SPExpression> namedExprs,
			Map<String, IntValueSource> intValueSources, Map<String, FloatValueSource> floatValueSources,
			Map<String, DoubleValueSource> doubleValueSources, Map<String, StringValueSource> stringValueSources,
			Map<String, BooleanValueSource> booleanValueSources, ServerConfigurationManager srm,
			SPFunctionNodeFactory nodeFactory) throws Exception {
		this.externalValSources = externalValSources;
		this.namedExprs = namedExprs;
		this.srm = srm;
		this.nodeFactory = nodeFactory;
		// Both arrays follow the type constants. Slot j of a type's variable list must be slot j
		// of the tree's VarContext array, because setVals writes vc.ints[j] and so on.
		List<?>[] vars = { intVars, floatVars, doubleVars, booleanVars, stringVars };
		Map<?, ?>[] maps = { intValueSources, floatValueSources, doubleValueSources, booleanValueSources,
				stringValueSources };
		for (int type = TYPE_INT; type <= TYPE_STRING; type++) {
			int count = vars[type].size();
			sources[type] = new ValueSource[count];
			fields[type] = new String[count];
			caches[type] = new Object[count];
			for (int j = 0; j < count; j++) {
				String name = (String) vars[type].get(j);
				ValueSource source = null;
				// A null map for a type sends each variable of that type on to the named
				// expressions or the index fields.
				if (maps[type] != null) {
					source = (ValueSource) maps[type].get(name);
				}
				// A source from the type's map wins over a named expression. For example, a float
				// variable price with no float source but a named expression price is read through
				// a FloatExpressionFieldSource.
				if (source == null && namedExprs != null && namedExprs.containsKey(name)) {
					source = bind(type, name, namedExprs.get(name));
				}
				sources[type][j] = source;
				// A name found nowhere else is taken as an index field and is not checked here; it
				// is first read in setNextReader or as a stored field.
				if (source == null) {
					fields[type][j] = name;
				}
			}
		}
	}

	/** A copy holds the same bindings and reads its index fields once setNextReader gives a reader. */
	public SPExpression(SPExpression expression) {
		externalValSources = expression.externalValSources;
		namedExprs = expression.namedExprs;
		srm = expression.srm;
		nodeFactory = expression.nodeFactory;
		// The source and field tables are the original's own arrays, not copies; only caches is
		// new, sized like fields and all null.
		for (int type = TYPE_INT; type <= TYPE_STRING; type++) {
			sources[type] = expression.sources[type];
			fields[type] = expression.fields[type];
			caches[type] = new Object[fields[type].length];
		}
	}

	/**
	 * Checks the named expression's type before the cast below. For example, an int variable named
	 * after a TYPE_FLOAT expression compares ordinal 1 with type 0 and throws.
	 */
	private static ValueSource bind(int type, String name, SPExpression expression) throws Exception {
		if (expression.getType().ordinal() != type) {
			throw new Exception("type mismatch: named expression " + name + " is " + expression.getType()
					+ ", its variable " + Request.FieldType.values()[type]);
		}
		// Each cast relies on the subclass reporting its own type from getType, as
		// FloatSPExpression does.
		switch (type) {
		case TYPE_INT:
			return new IntegerExpressionFieldSource(name, (IntSPExpression) expression);
		case TYPE_FLOAT:
			return new FloatExpressionFieldSource(name, (FloatSPExpression) expression);
		case TYPE_DOUBLE:
			return new DoubleExpressionFieldSource(name, (DoubleSPExpression) expression);
		case TYPE_BOOLEAN:
			return new BooleanExpressionFieldSource(name, (BooleanSPExpression) expression);
		default:
			return new StringExpressionFieldSource(name, (StringSPExpression) expression);
		}
	}

	public abstract SPExpression clone();

	public abstract ExpressionTree getExpressionTree();

	public abstract Request.FieldType getType();

	/**
	 * Must run for each reader before setVals(int, …) reads index fields. Bound sources get both
	 * reader and docBase, while field variables get the reader's FieldCache array and no docBase.
	 */
	public void setNextReader(IndexReader reader, int docBase) throws IOException {
		for (int type = TYPE_INT; type <= TYPE_STRING; type++) {
			for (int j = 0; j < fields[type].length; j++) {
				String field = fields[type][j];
				if (field == null) {
					sources[type][j].setNextReader(reader, docBase);
				} else if (type == TYPE_INT) {
					caches[type][j] = FieldCache.DEFAULT.getInts(reader, field);
				} else if (type == TYPE_FLOAT) {
					caches[type][j] = FieldCache.DEFAULT.getFloats(reader, field);
				} else if (type == TYPE_DOUBLE) {
					caches[type][j] = FieldCache.DEFAULT.getDoubles(reader, field);
				} else {
					// Boolean and string fields both load the string array; setVals turns a
					// boolean entry into true or false.
					caches[type][j] = FieldCache.DEFAULT.getStrings(reader, field);
				}
			}
		}
	}

	/**
	 * Only bound sources receive the scorer; index-field slots have nothing to pass it to.
	 */
	public void setScorer(Scorer scorer) {
		for (ValueSource[] typeSources : sources) {
			for (ValueSource source : typeSources) {
				if (source != null) {
					source.setScorer(scorer);
				}
			}
		}
	}

	/**
	 * A null entry means setNextReader has not run since this object was made, and copies start
	 * empty. The check names the field in an IOException.
	 */
	private Object cache(int type, int index) throws IOException {
		if (caches[type][index] == null) {
			throw new IOException("index field " + fields[type][index] + " read before setNextReader gave a reader");
		}
		return caches[type][index];
	}

	/** Sets the tree's variables to their values for doc of the current reader. */
	protected void setVals(int doc, ExpressionTree tree) throws IOException {
		// doc indexes the current reader's FieldCache arrays directly, so it is relative to the
		// reader given to setNextReader; bound sources get the same doc.
		VarContext vc = tree.getVarContext();
		ValueSource[] typeSources = sources[TYPE_INT];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.ints[j] = ((IntValueSource) typeSources[j]).getValue(doc);
			} else {
				vc.ints[j] = ((int[]) cache(TYPE_INT, j))[doc];
			}
		}
		typeSources = sources[TYPE_FLOAT];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.floats[j] = ((FloatValueSource) typeSources[j]).getValue(doc);
			} else {
				vc.floats[j] = ((float[]) cache(TYPE_FLOAT, j))[doc];
			}
		}
		typeSources = sources[TYPE_DOUBLE];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.doubles[j] = ((DoubleValueSource) typeSources[j]).getValue(doc);
			} else {
				vc.doubles[j] = ((double[]) cache(TYPE_DOUBLE, j))[doc];
			}
		}
		typeSources = sources[TYPE_BOOLEAN];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.bools[j] = ((BooleanValueSource) typeSources[j]).getValue(doc);
			} else {
				// An indexed boolean is true only for the exact string "true"; any other value, or
				// none, gives false.
				vc.bools[j] = "true".equals(((String[]) cache(TYPE_BOOLEAN, j))[doc]);
			}
		}
		typeSources = sources[TYPE_STRING];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.strings[j] = ((StringValueSource) typeSources[j]).getValue(doc);
			} else {
				vc.strings[j] = ((String[]) cache(TYPE_STRING, j))[doc];
			}
		}
	}

	/** Sets the tree's variables from doc's stored fields. */
	protected void setVals(Document doc, ExpressionTree tree) throws NumberFormatException {
		// Needs no reader: field variables come from doc's stored fields, so a numeric field that
		// is indexed but not stored fails here.
		VarContext vc = tree.getVarContext();
		ValueSource[] typeSources = sources[TYPE_INT];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.ints[j] = ((IntValueSource) typeSources[j]).getValue(doc);
			} else {
				// A stored "12" parses to 12; a field missing from doc, or text that is not a
				// number, raises NumberFormatException.
				vc.ints[j] = Integer.parseInt(stored(doc, fields[TYPE_INT][j]));
			}
		}
		typeSources = sources[TYPE_FLOAT];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.floats[j] = ((FloatValueSource) typeSources[j]).getValue(doc);
			} else {
				vc.floats[j] = Float.parseFloat(stored(doc, fields[TYPE_FLOAT][j]));
			}
		}
		typeSources = sources[TYPE_DOUBLE];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.doubles[j] = ((DoubleValueSource) typeSources[j]).getValue(doc);
			} else {
				vc.doubles[j] = Double.parseDouble(stored(doc, fields[TYPE_DOUBLE][j]));
			}
		}
		typeSources = sources[TYPE_BOOLEAN];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.bools[j] = ((BooleanValueSource) typeSources[j]).getValue(doc);
			} else {
				// A missing boolean field reads as false and a missing string field as null, with
				// no exception.
				vc.bools[j] = "true".equals(doc.get(fields[TYPE_BOOLEAN][j]));
			}
		}
		typeSources = sources[TYPE_STRING];
		for (int j = 0; j < typeSources.length; j++) {
			if (typeSources[j] != null) {
				vc.strings[j] = ((StringValueSource) typeSources[j]).getValue(doc);
			} else {
				vc.strings[j] = doc.get(fields[TYPE_STRING][j]);
			}
		}
	}

	/**
	 * Turns a missing field into the NumberFormatException that setVals(Document, …) declares,
	 * instead of passing null to the parse call.
	 */
	private static String stored(Document doc, String field) {
		String value = doc.get(field);
		if (value == null) {
			throw new NumberFormatException("no stored field " + field);
		}
		return value;
	}
}
