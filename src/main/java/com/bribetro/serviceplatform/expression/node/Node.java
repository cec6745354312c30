package com.bribetro.serviceplatform.expression.node;

import static com.bribetro.serviceplatform.expression.parse.ExpressionParserConstants.*;

import com.bribetro.serviceplatform.expression.VarContext;
import com.bribetro.serviceplatform.expression.node.booleans.BooleanExpressionNode;
import com.bribetro.serviceplatform.expression.node.doubles.DoubleExpressionNode;
import com.bribetro.serviceplatform.expression.node.floats.FloatExpressionNode;
import com.bribetro.serviceplatform.expression.node.ints.IntExpressionNode;
import com.bribetro.serviceplatform.expression.node.strings.StringExpressionNode;
import com.bribetro.serviceplatform.expression.parse.ParseException;
import com.bribetro.serviceplatform.expression.parse.Token;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A node of a parsed expression, of type t. Its value is boxed after its type (Integer, Float,
 * Double, Boolean, String); the builders check the operand types when parsing and convert the
 * operands as Java's numeric promotion does, so evaluation needs no checks. face() shows the node
 * through the node interface of its type.
 */
public class Node implements ExpressionNode {
	/** Node types, in the order of Request.FieldType. */
	public static final int I = 0, F = 1, D = 2, B = 3, S = 4;
	private static final String[] NAMES = { "int", "float", "double", "bool", "string" };

	/** One evaluation: the document's variables, the aggregator slates, and whether it is the final one. */
	public static class Ctx {
		final VarContext vc;
		final Map<AggregatorExpressionNode, Object> o;
		final Object2IntOpenHashMap<AggregatorExpressionNode> i;
		final Object2FloatOpenHashMap<AggregatorExpressionNode> f;
		final Object2DoubleOpenHashMap<AggregatorExpressionNode> d;
		final Object2BooleanOpenHashMap<AggregatorExpressionNode> b;
		final boolean fin;

		public Ctx(VarContext vc, Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b, boolean fin) {
			this.vc = vc; this.o = o; this.i = i; this.f = f; this.d = d; this.b = b; this.fin = fin;
		}
	}

	interface Fn {
		Object v(Ctx c);
	}

	public final int t;
	private final Fn fn;

	Node(int t, Fn fn) {
		this.t = t;
		this.fn = fn;
	}

	public Object v(Ctx c) {
		return fn.v(c);
	}

	/** A variable: slot k of its type in the VarContext. */
	public static class Var extends Node implements Variable {
		public Var(int t, int k, String name) {
			super(t, c -> {
				if (c.vc == null) throw new IllegalStateException("variable " + name + " has no value in this final evaluation");
				switch (t) {
				case I: return c.vc.ints[k];
				case F: return c.vc.floats[k];
				case D: return c.vc.doubles[k];
				case B: return c.vc.bools[k];
				default: return c.vc.strings[k];
				}
			});
		}
	}

	public static Node lit(int t, Object value) {
		return new Node(t, c -> value);
	}

	/** The node of a custom function. */
	public static Node custom(BooleanExpressionNode n) {
		return new Node(B, c -> c.fin ? n.evaluateFinal(c.o, c.i, c.f, c.d, c.b) : n.evaluate(c.vc, c.o, c.i, c.f, c.d, c.b));
	}

	/** Java's cast: numbers among themselves, any value to its text. */
	public static Node cast(Node a, int t) throws ParseException {
		if (a.t == t) return a;
		if (t == S) return new Node(S, c -> String.valueOf(a.v(c)));
		if (a.t > D || t > D) throw new ParseException("type mismatch: cannot convert " + NAMES[a.t] + " to " + NAMES[t]);
		return new Node(t, c -> num(t, (Number) a.v(c)));
	}

	static Object num(int t, Number n) {
		return t == I ? (Object) n.intValue() : t == F ? (Object) n.floatValue() : (Object) n.doubleValue();
	}

	static double dbl(Node a, Ctx c) {
		return ((Number) a.v(c)).doubleValue();
	}

	private static ParseException mismatch(Token op, String what) {
		return new ParseException("type mismatch: " + what + " for \"" + op.image + "\" at column " + op.beginColumn);
	}

	public static Node unary(Token op, Node a) throws ParseException {
		int k = op.kind;
		if (k == NOT ? a.t != B : k == BITNOT ? a.t != I : a.t > D) throw mismatch(op, NAMES[a.t]);
		return new Node(a.t, c -> {
			Object x = a.v(c);
			return k == NOT ? (Object) !(Boolean) x : k == BITNOT ? (Object) ~(Integer) x : calc(MUL, a.t, num(a.t, -1), x);
		});
	}

	public static Node binary(Token op, Node a, Node b) throws ParseException {
		int k = op.kind;
		boolean nums = a.t <= D && b.t <= D, bools = a.t == B && b.t == B, ints = a.t == I && b.t == I;
		if (k == PLUS && (a.t == S || b.t == S)) return new Node(S, c -> String.valueOf(a.v(c)) + b.v(c));
		if (k == AND || k == OR) {
			if (!bools) throw mismatch(op, NAMES[a.t] + " and " + NAMES[b.t]);
			return new Node(B, c -> k == AND ? (Boolean) a.v(c) && (Boolean) b.v(c) : (Boolean) a.v(c) || (Boolean) b.v(c));
		}
		boolean eq = k == EQL || k == NEQ, cmp = k >= EQL && k <= NEQ;
		boolean ok = eq ? nums || a.t == b.t : cmp ? nums : k == BITAND || k == BITOR || k == BITXOR ? ints || bools : k >= SIGNEDSHIFTLEFT ? ints : nums;
		if (!ok) throw mismatch(op, NAMES[a.t] + " and " + NAMES[b.t]);
		int t = nums ? Math.max(a.t, b.t) : a.t;
		Node x = cast(a, t), y = cast(b, t);
		return new Node(cmp ? B : t, c -> calc(k, t, x.v(c), y.v(c)));
	}

	/** Operator k on two values of type t. */
	static Object calc(int k, int t, Object x, Object y) {
		if (k >= EQL && k <= NEQ && t <= D) {
			double p = ((Number) x).doubleValue(), q = ((Number) y).doubleValue();
			switch (k) {
			case EQL: return p == q;
			case GEQ: return p >= q;
			case LEQ: return p <= q;
			case GRE: return p > q;
			case LES: return p < q;
			default: return p != q;
			}
		}
		if (k == EQL || k == NEQ) return Objects.equals(x, y) == (k == EQL);
		if (t == B) {
			boolean p = (Boolean) x, q = (Boolean) y;
			return k == BITAND ? p & q : k == BITOR ? p | q : p ^ q;
		}
		if (t == I) {
			int p = (Integer) x, q = (Integer) y;
			switch (k) {
			case PLUS: return p + q;
			case SUB: return p - q;
			case MUL: return p * q;
			case DIV: return p / q;
			case MOD: return p % q;
			case BITAND: return p & q;
			case BITOR: return p | q;
			case BITXOR: return p ^ q;
			case SIGNEDSHIFTLEFT: return p << q;
			case SIGNEDSHIFTRIGHT: return p >> q;
			default: return p >>> q;
			}
		}
		if (t == F) {
			float p = (Float) x, q = (Float) y;
			switch (k) {
			case PLUS: return p + q;
			case SUB: return p - q;
			case MUL: return p * q;
			case DIV: return p / q;
			default: return p % q;
			}
		}
		double p = (Double) x, q = (Double) y;
		switch (k) {
		case PLUS: return p + q;
		case SUB: return p - q;
		case MUL: return p * q;
		case DIV: return p / q;
		default: return p % q;
		}
	}

	/** The type that values of all the nodes convert to: the promoted number type, or their one type. */
	private static int common(Token f, List<Node> a) throws ParseException {
		int t = a.get(0).t;
		for (Node x : a) {
			if (x.t <= D && t <= D) t = Math.max(t, x.t);
			else if (x.t != t) throw mismatch(f, NAMES[t] + " and " + NAMES[x.t]);
		}
		return t;
	}

	private static void check(Token f, boolean ok) throws ParseException {
		if (!ok) throw mismatch(f, "wrong arguments");
	}

	/** A function or aggregator call. */
	public static Node function(Token f, List<Node> a) throws ParseException {
		int k = f.kind, n = a.size();
		Node a0 = a.get(0);
		boolean nums = a.stream().allMatch(x -> x.t <= D);
		switch (k) {
		case IF: {
			check(f, n == 3 && a0.t == B);
			int t = common(f, a.subList(1, 3));
			Node x = cast(a.get(1), t), y = cast(a.get(2), t);
			return new Node(t, c -> ((Boolean) a0.v(c) ? x : y).v(c));
		}
		case MAX: case MIN: {
			check(f, n >= 2 && nums);
			int t = common(f, a);
			return new Node(t, c -> {
				double m = dbl(a0, c);
				for (Node x : a.subList(1, n)) m = k == MAX ? Math.max(m, dbl(x, c)) : Math.min(m, dbl(x, c));
				return num(t, m);
			});
		}
		case AVG:
			check(f, nums);
			return new Node(D, c -> {
				double s = 0;
				for (Node x : a) s += dbl(x, c);
				return s / n;
			});
		case SQRT:
			check(f, n == 1 && a0.t <= D);
			return new Node(D, c -> Math.sqrt(dbl(a0, c)));
		case POW:
			check(f, n == 2 && nums);
			return new Node(D, c -> Math.pow(dbl(a0, c), dbl(a.get(1), c)));
		case STRLEN:
			check(f, n == 1 && a0.t == S);
			return new Node(I, c -> ((String) a0.v(c)).length());
		case CONCAT: case CONCATWS: {
			int from = k == CONCAT ? 0 : 1;
			check(f, n > from);
			return new Node(S, c -> {
				String sep = from == 0 ? "" : String.valueOf(a0.v(c));
				StringBuilder sb = new StringBuilder();
				for (int j = from; j < n; j++) sb.append(j > from ? sep : "").append(a.get(j).v(c));
				return sb.toString();
			});
		}
		case FNBOOLORMANY:
			check(f, a.stream().allMatch(x -> x.t == B));
			return new Node(B, c -> {
				for (Node x : a) if ((Boolean) x.v(c)) return true;
				return false;
			});
		case SWITCH: {
			check(f, n >= 3 && n % 2 == 1);
			SwitchList<Node> cases = new SwitchList<Node>();
			List<Node> values = new ArrayList<Node>();
			for (int j = 1; j < n; j += 2) values.add(a.get(j));
			values.add(a.get(n - 1));
			int t = common(f, values);
			for (int j = 0; j < n - 1; j += 2) {
				if (a.get(j).t != B) throw mismatch(f, "condition " + NAMES[a.get(j).t]);
				cases.add((BooleanExpressionNode) a.get(j).face(), cast(a.get(j + 1), t));
			}
			Node other = cast(a.get(n - 1), t);
			return new Node(t, c -> {
				Node x = c.fin ? cases.evaluateFinal(c.o, c.i, c.f, c.d, c.b) : cases.evaluate(c.vc, c.o, c.i, c.f, c.d, c.b);
				return (x == null ? other : x).v(c);
			});
		}
		case AGGBITAND: case AGGBITOR:
			check(f, n == 1 && a0.t == I);
			return new Agg(k, I, a0, null);
		case AGGCONCAT:
			check(f, n == 1);
			return new Agg(k, S, cast(a0, S), null);
		case AGGCONCATWS:
			check(f, n == 2);
			return new Agg(k, S, cast(a.get(1), S), cast(a0, S));
		default:
			check(f, n == 1 && a0.t <= D);
			return new Agg(k, a0.t, a0, null);
		}
	}

	/**
	 * An aggregator: evaluate folds its argument's value into the node's slate entry (in the slate
	 * of its type; strings in the object slate) and returns that value; the final evaluation
	 * returns the fold.
	 */
	public static class Agg extends Node implements AggregatorExpressionNode {
		private final int k;
		private final Node a, sep;

		Agg(int k, int t, Node a, Node sep) {
			super(t, null);
			this.k = k;
			this.a = a;
			this.sep = sep;
		}

		@Override
		public Object v(Ctx c) {
			if (!c.fin) return fold(c);
			Object s = get(c);
			return s == null ? "" : s;
		}

		private Object fold(Ctx c) {
			Object x = a.v(c), s = get(c);
			switch (k) {
			case AGGSUM: put(c, calc(PLUS, t, s, x)); break;
			case AGGPROD: put(c, calc(MUL, t, s, x)); break;
			case AGGMAX: put(c, num(t, Math.max(((Number) s).doubleValue(), ((Number) x).doubleValue()))); break;
			case AGGMIN: put(c, num(t, Math.min(((Number) s).doubleValue(), ((Number) x).doubleValue()))); break;
			case AGGBITAND: put(c, calc(BITAND, I, s, x)); break;
			case AGGBITOR: put(c, calc(BITOR, I, s, x)); break;
			case AGGCONCAT: put(c, s + (String) x); break;
			default: put(c, s == null ? x : s + String.valueOf(sep.v(c)) + x);
			}
			return x;
		}

		private Object get(Ctx c) {
			return t == I ? (Object) c.i.getInt(this) : t == F ? (Object) c.f.getFloat(this) : t == D ? (Object) c.d.getDouble(this) : c.o.get(this);
		}

		private void put(Ctx c, Object v) {
			if (t == I) c.i.put(this, ((Number) v).intValue());
			else if (t == F) c.f.put(this, ((Number) v).floatValue());
			else if (t == D) c.d.put(this, ((Number) v).doubleValue());
			else c.o.put(this, v);
		}

		/** The slates hold all the state. */
		@Override
		public void reset() {
		}

		@Override
		public void initSlate(Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean) {
			double start = k == AGGPROD ? 1 : k == AGGBITAND ? -1 : k == AGGMAX ? (t == I ? Integer.MIN_VALUE : Double.NEGATIVE_INFINITY) : k == AGGMIN ? (t == I ? Integer.MAX_VALUE : Double.POSITIVE_INFINITY) : 0;
			put(new Ctx(null, slateObject, slateInt, slateFloat, slateDouble, slateBoolean, false), t == S ? (k == AGGCONCAT ? "" : null) : num(t, start));
		}

		@Override
		public void updateState(VarContext ctx, Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean) {
			fold(new Ctx(ctx, slateObject, slateInt, slateFloat, slateDouble, slateBoolean, false));
		}
	}

	/** This node through the node interface of its type. */
	public ExpressionNode face() {
		switch (t) {
		case I: return new IntExpressionNode() {
			public int evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (Integer) v(new Ctx(vc, o, i, f, d, b, false)); }
			public int evaluateFinal(Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (Integer) v(new Ctx(null, o, i, f, d, b, true)); }
		};
		case F: return new FloatExpressionNode() {
			public float evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (Float) v(new Ctx(vc, o, i, f, d, b, false)); }
			public float evaluateFinal(Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (Float) v(new Ctx(null, o, i, f, d, b, true)); }
		};
		case D: return new DoubleExpressionNode() {
			public double evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (Double) v(new Ctx(vc, o, i, f, d, b, false)); }
			public double evaluateFinal(Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (Double) v(new Ctx(null, o, i, f, d, b, true)); }
		};
		case B: return new BooleanExpressionNode() {
			public boolean evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (Boolean) v(new Ctx(vc, o, i, f, d, b, false)); }
			public boolean evaluateFinal(Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (Boolean) v(new Ctx(null, o, i, f, d, b, true)); }
		};
		default: return new StringExpressionNode() {
			public String evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (String) v(new Ctx(vc, o, i, f, d, b, false)); }
			public String evaluateFinal(Map<AggregatorExpressionNode, Object> o, Object2IntOpenHashMap<AggregatorExpressionNode> i, Object2FloatOpenHashMap<AggregatorExpressionNode> f, Object2DoubleOpenHashMap<AggregatorExpressionNode> d, Object2BooleanOpenHashMap<AggregatorExpressionNode> b) { return (String) v(new Ctx(null, o, i, f, d, b, true)); }
		};
		}
	}
}
