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
		vc = new VarContext(vars[Node.I].size(), vars[Node.F].size(), vars[Node.D].size(), vars[Node.B].size(), vars[Node.S].size());
		Map<AggregatorExpressionNode, Object> o = new HashMap<AggregatorExpressionNode, Object>();
		Object2IntOpenHashMap<AggregatorExpressionNode> i = new Object2IntOpenHashMap<AggregatorExpressionNode>();
		Object2FloatOpenHashMap<AggregatorExpressionNode> f = new Object2FloatOpenHashMap<AggregatorExpressionNode>();
		Object2DoubleOpenHashMap<AggregatorExpressionNode> d = new Object2DoubleOpenHashMap<AggregatorExpressionNode>();
		Object2BooleanOpenHashMap<AggregatorExpressionNode> b = new Object2BooleanOpenHashMap<AggregatorExpressionNode>();
		for (AggregatorExpressionNode a : aggs) a.initSlate(o, i, f, d, b);
		run = new Node.Ctx(vc, o, i, f, d, b, false);
		fin = new Node.Ctx(vc, o, i, f, d, b, true);
	}

	/** The typed tree of a parsed text of type t (a Node type). */
	public static ExpressionTree create(int t, Node root, List<String>[] vars, List<AggregatorExpressionNode> aggs) {
		switch (t) {
		case Node.I: return new IntExpressionTree(root, vars, aggs);
		case Node.F: return new FloatExpressionTree(root, vars, aggs);
		case Node.D: return new DoubleExpressionTree(root, vars, aggs);
		case Node.B: return new BooleanExpressionTree(root, vars, aggs);
		default: return new StringExpressionTree(root, vars, aggs);
		}
	}

	public List<String> getIntVariables() {
		return vars[Node.I];
	}

	public List<String> getFloatVariables() {
		return vars[Node.F];
	}

	public List<String> getDoubleVariables() {
		return vars[Node.D];
	}

	public List<String> getBooleanVariables() {
		return vars[Node.B];
	}

	public List<String> getStringVariables() {
		return vars[Node.S];
	}

	/** Where the values of the variables for the next evaluation are written. */
	public VarContext getVarContext() {
		return vc;
	}

	public Request.FieldType getType() {
		return Request.FieldType.values()[root.t];
	}

	/** The value for the document whose variables are set; aggregators fold it in. */
	protected Object value() {
		return root.v(run);
	}

	/** The value over the aggregators' folds; variables keep the last document's values. */
	protected Object valueFinal() {
		return root.v(fin);
	}
}
