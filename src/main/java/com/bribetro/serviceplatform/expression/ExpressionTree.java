package com.bribetro.serviceplatform.expression;

import com.bribetro.serviceplatform.expression.node.AggregatorExpressionNode;
import com.bribetro.serviceplatform.expression.node.Node;
import com.bribetro.serviceplatform.request.Request;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed expression: its root node, the names of its variables by type, its aggregators, and the
 * state of its evaluation (the variables' values and the aggregators' slates). The nodes hold no
 * state, so a clone shares them and starts with state of its own.
 */
public abstract class ExpressionTree {
	protected final Node root;
	protected final List<String>[] vars;
	protected final List<AggregatorExpressionNode> aggs;
	private final VarContext vc;
	private final Node.Ctx run, fin;

	protected ExpressionTree(Node root, List<String>[] vars, List<AggregatorExpressionNode> aggs) {
		this.root = root;
		this.vars = vars;
		this.aggs = aggs;
		// One slot per variable of each type; a name's index in its list is its slot, so the lists
		// must not change after this.
		vc = new VarContext(vars[Node.TYPE_INT].size(), vars[Node.TYPE_FLOAT].size(), vars[Node.TYPE_DOUBLE].size(), vars[Node.TYPE_BOOLEAN].size(), vars[Node.TYPE_STRING].size());
		// Fresh slates for every tree, which is what gives each clone state of its own.
		Map<AggregatorExpressionNode, Object> objAggVals = new HashMap<AggregatorExpressionNode, Object>();
		Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals = new Object2IntOpenHashMap<AggregatorExpressionNode>();
		Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals = new Object2FloatOpenHashMap<AggregatorExpressionNode>();
		Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals = new Object2DoubleOpenHashMap<AggregatorExpressionNode>();
		Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals = new Object2BooleanOpenHashMap<AggregatorExpressionNode>();
		// Each aggregator puts its starting value (1 for a product, -1 for a bitwise and), so the
		// first fold has a value to combine with.
		for (AggregatorExpressionNode a : aggs) a.initSlate(objAggVals, intAggVals, floatAggVals, doubleAggVals, booleanAggVals);
		// run and fin share the VarContext and the slates: fin reads what run folded, and the
		// variables still hold the last document's values.
		run = new Node.Ctx(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals, booleanAggVals, false);
		fin = new Node.Ctx(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals, booleanAggVals, true);
	}

	/** The typed tree of a parsed text of the given type (a Node type). */
	public static ExpressionTree create(int type, Node root, List<String>[] vars, List<AggregatorExpressionNode> aggs) {
		switch (type) {
		case Node.TYPE_INT: return new IntExpressionTree(root, vars, aggs);
		case Node.TYPE_FLOAT: return new FloatExpressionTree(root, vars, aggs);
		case Node.TYPE_DOUBLE: return new DoubleExpressionTree(root, vars, aggs);
		case Node.TYPE_BOOLEAN: return new BooleanExpressionTree(root, vars, aggs);
		// Any other type number, even one out of range, makes a string tree.
		default: return new StringExpressionTree(root, vars, aggs);
		}
	}

	public List<String> getIntVariables() {
		return vars[Node.TYPE_INT];
	}

	public List<String> getFloatVariables() {
		return vars[Node.TYPE_FLOAT];
	}

	public List<String> getDoubleVariables() {
		return vars[Node.TYPE_DOUBLE];
	}

	public List<String> getBooleanVariables() {
		return vars[Node.TYPE_BOOLEAN];
	}

	public List<String> getStringVariables() {
		return vars[Node.TYPE_STRING];
	}

	/** Where the values of the variables for the next evaluation are written. */
	public VarContext getVarContext() {
		return vc;
	}

	public Request.FieldType getType() {
		// root.type indexes Request.FieldType, so the Node type constants must keep that enum's
		// order.
		return Request.FieldType.values()[root.type];
	}

	/** The value for the document whose variables are set; aggregators fold it in. */
	protected Object value() {
		return root.value(run);
	}

	/** The value over the aggregators' folds; variables keep the last document's values. */
	protected Object valueFinal() {
		return root.value(fin);
	}
}
