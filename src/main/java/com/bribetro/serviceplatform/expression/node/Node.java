/*
 * Builds and evaluates typed expression nodes. The static builders (lit, cast, unary, binary,
 * function) check operand types at parse time, insert casts to a common type and wrap the work in
 * an Evaluator closure. Evaluation walks the tree through value, with a Ctx that carries the
 * document's variables, the per-type aggregator slates and a final flag. Agg nodes override value:
 * on a normal pass they fold their argument into their slate entry, on a final pass they read it
 * back. Since no node keeps state of its own, one tree can run against many Ctx objects, and face
 * adapts a node to the typed node interfaces.
 */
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
 * A node of a parsed expression, of the type that its field type holds. Its value is boxed after
 * its type (Integer, Float, Double, Boolean, String); the builders check the operand types when
 * parsing and convert the operands as Java's numeric promotion does, so evaluation needs no checks.
 * face() shows the node through the node interface of its type.
 */
public class Node implements ExpressionNode {
	/** Node types, in the order of Request.FieldType. */
	public static final int TYPE_INT = 0;
	/**
	 * The order matters: the builders treat every constant up to TYPE_DOUBLE as numeric and
	 * promote by taking the larger one, so int < float < double must hold.
	 */
	public static final int TYPE_FLOAT = 1;
	public static final int TYPE_DOUBLE = 2;
	public static final int TYPE_BOOLEAN = 3;
	public static final int TYPE_STRING = 4;
	/**
	 * Indexed by the type constants; used only to name types in parse error messages.
	 */
	private static final String[] NAMES = { "int", "float", "double", "bool", "string" };

	/** One evaluation: the document's variables, the aggregator slates, and whether it is the final one. */
	public static class Ctx {
		/**
		 * May be null: face's final adapters and initSlate pass null, and a Var read through such
		 * a context throws.
		 */
		final VarContext vc;
		/**
		 * ExpressionTree passes the same maps to its run and final contexts, so a final pass reads
		 * what the normal passes folded.
		 */
		final Map<AggregatorExpressionNode, Object> objAggVals;
		final Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals;
		final Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals;
		final Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals;
		final Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals;
		/**
		 * Read by Agg, custom and SWITCH to choose between per-document work and reading the
		 * folds.
		 */
		final boolean isFinal;

		public Ctx(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals,
				Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals,
				Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals,
				Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals,
				Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals, boolean isFinal) {
			this.vc = vc;
			this.objAggVals = objAggVals;
			this.intAggVals = intAggVals;
			this.floatAggVals = floatAggVals;
			this.doubleAggVals = doubleAggVals;
			this.booleanAggVals = booleanAggVals;
			this.isFinal = isFinal;
		}
	}

	/**
	 * The work of a plain node, built as a closure over its operands, so the node itself holds
	 * only its type and this.
	 */
	interface Evaluator {
		Object value(Ctx context);
	}

	/**
	 * One of the TYPE_ constants, fixed at parse time; it says how value's Object is boxed and how
	 * parent nodes cast it.
	 */
	public final int type;
	private final Evaluator evaluator;

	/**
	 * Package-private, so nodes come from the static builders; Agg passes a null evaluator because
	 * it overrides value.
	 */
	Node(int type, Evaluator evaluator) {
		this.type = type;
		this.evaluator = evaluator;
	}

	public Object value(Ctx context) {
		return evaluator.value(context);
	}

	/** A variable: slot index of its type in the VarContext. */
	public static class Var extends Node implements Variable {
		/**
		 * Reads the slot index of the array for type on every evaluation, so whatever was written
		 * to the VarContext before the pass is returned; index must lie within that array, which
		 * ExpressionTree sizes from its variable lists.
		 */
		public Var(int type, int index, String name) {
			super(type, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					// Final contexts built by face and initSlate carry no VarContext; the error
					// names the variable instead of failing on a null array.
					if (context.vc == null) {
						throw new IllegalStateException("variable " + name
								+ " has no value in this final evaluation");
					}
					switch (type) {
					case TYPE_INT:
						return context.vc.ints[index];
					case TYPE_FLOAT:
						return context.vc.floats[index];
					case TYPE_DOUBLE:
						return context.vc.doubles[index];
					case TYPE_BOOLEAN:
						return context.vc.bools[index];
					default:
						return context.vc.strings[index];
					}
				}
			});
		}
	}

	/**
	 * The same object comes back on every evaluation; the caller must box it as type says, since
	 * nothing here checks it.
	 */
	public static Node lit(int type, Object value) {
		return new Node(type, new Evaluator() {
			@Override
			public Object value(Ctx context) {
				return value;
			}
		});
	}

	/** The node of a custom function. */
	public static Node custom(BooleanExpressionNode function) {
		// Passes the context's VarContext on normal passes and leaves it out on final ones; the
		// function's boolean becomes this node's Boolean.
		return new Node(TYPE_BOOLEAN, new Evaluator() {
			@Override
			public Object value(Ctx context) {
				if (context.isFinal) {
					return function.evaluateFinal(context.objAggVals, context.intAggVals, context.floatAggVals,
							context.doubleAggVals, context.booleanAggVals);
				}
				return function.evaluate(context.vc, context.objAggVals, context.intAggVals, context.floatAggVals,
						context.doubleAggVals, context.booleanAggVals);
			}
		});
	}

	/** Java's cast: numbers among themselves, any value to its text. */
	public static Node cast(Node operand, int type) throws ParseException {
		// Same type: no wrapper node is added, and the operand itself is returned.
		if (operand.type == type) {
			return operand;
		}
		// Any type may become text through String.valueOf, e.g. Float 1.5f gives "1.5" and Boolean
		// true gives "true".
		if (type == TYPE_STRING) {
			return new Node(TYPE_STRING, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					return String.valueOf(operand.value(context));
				}
			});
		}
		// Only int, float and double convert among themselves; booleans or strings to numbers, and
		// numbers to boolean, fail at parse time.
		if (operand.type > TYPE_DOUBLE || type > TYPE_DOUBLE) {
			throw new ParseException("type mismatch: cannot convert " + NAMES[operand.type] + " to " + NAMES[type]);
		}
		return new Node(type, new Evaluator() {
			@Override
			public Object value(Ctx context) {
				// Converts through Number's accessors, so a double 2.9 cast to int gives 2
				// (truncation toward zero).
				return num(type, (Number) operand.value(context));
			}
		});
	}

	/**
	 * Boxes as the given type: num(TYPE_INT, -1.0) gives Integer -1, num(TYPE_FLOAT, 3) gives
	 * 3.0f, and every other type gives a Double.
	 */
	static Object num(int type, Number number) {
		if (type == TYPE_INT) {
			return number.intValue();
		}
		if (type == TYPE_FLOAT) {
			return number.floatValue();
		}
		return number.doubleValue();
	}

	/**
	 * Reads a numeric node as double, for the builders that compute in double and box back with
	 * num.
	 */
	static double dbl(Node node, Ctx context) {
		return ((Number) node.value(context)).doubleValue();
	}

	/**
	 * The message names the operator's text and column from its token, e.g. type mismatch: bool
	 * for "-" at column 5.
	 */
	private static ParseException mismatch(Token operator, String what) {
		return new ParseException("type mismatch: " + what + " for \"" + operator.image + "\" at column "
				+ operator.beginColumn);
	}

	/**
	 * NOT takes a boolean, BITNOT an int, and any other operator kind any number; the result keeps
	 * the operand's type.
	 */
	public static Node unary(Token operator, Node operand) throws ParseException {
		int kind = operator.kind;
		boolean fits;
		if (kind == NOT) {
			fits = operand.type == TYPE_BOOLEAN;
		} else if (kind == BITNOT) {
			fits = operand.type == TYPE_INT;
		} else {
			fits = operand.type <= TYPE_DOUBLE;
		}
		if (!fits) {
			throw mismatch(operator, NAMES[operand.type]);
		}
		return new Node(operand.type, new Evaluator() {
			@Override
			public Object value(Ctx context) {
				Object value = operand.value(context);
				if (kind == NOT) {
					return !(Boolean) value;
				}
				if (kind == BITNOT) {
					return ~(Integer) value;
				}
				// Any other kind is computed as -1 times the operand in its own type, e.g. int 5
				// gives -5; for int, Integer.MIN_VALUE stays itself through overflow.
				return calc(MUL, operand.type, num(operand.type, -1), value);
			}
		});
	}

	public static Node binary(Token operator, Node left, Node right) throws ParseException {
		int kind = operator.kind;
		boolean numbers = left.type <= TYPE_DOUBLE && right.type <= TYPE_DOUBLE;
		boolean booleans = left.type == TYPE_BOOLEAN && right.type == TYPE_BOOLEAN;
		boolean ints = left.type == TYPE_INT && right.type == TYPE_INT;
		// String concatenation is checked first: PLUS with a string on either side accepts any
		// other type and skips the casts below, e.g. 1 + "a" gives "1a".
		if (kind == PLUS && (left.type == TYPE_STRING || right.type == TYPE_STRING)) {
			return new Node(TYPE_STRING, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					return String.valueOf(left.value(context)) + right.value(context);
				}
			});
		}
		// Both sides must be boolean; Java's && and || keep short-circuiting, so the right side,
		// and any aggregator in it, is not evaluated when the left side decides.
		if (kind == AND || kind == OR) {
			if (!booleans) {
				throw mismatch(operator, NAMES[left.type] + " and " + NAMES[right.type]);
			}
			return new Node(TYPE_BOOLEAN, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					if (kind == AND) {
						return (Boolean) left.value(context) && (Boolean) right.value(context);
					}
					return (Boolean) left.value(context) || (Boolean) right.value(context);
				}
			});
		}
		// Token kinds from EQL through NEQ are treated as the comparisons, as calc's switch also
		// does.
		boolean equality = kind == EQL || kind == NEQ;
		boolean comparison = kind >= EQL && kind <= NEQ;
		boolean fits;
		// == and != take two numbers or two values of one type; the ordering comparisons take
		// numbers only.
		if (equality) {
			fits = numbers || left.type == right.type;
		} else if (comparison) {
			fits = numbers;
		} else if (kind == BITAND || kind == BITOR || kind == BITXOR) {
			fits = ints || booleans;
		} else if (kind >= SIGNEDSHIFTLEFT) {
			fits = ints;
		} else {
			fits = numbers;
		}
		if (!fits) {
			throw mismatch(operator, NAMES[left.type] + " and " + NAMES[right.type]);
		}
		// Numbers promote to the wider type by the constant order, e.g. int + float makes both
		// sides float; non-numbers that pass the checks already share one type.
		int operandType;
		if (numbers) {
			operandType = Math.max(left.type, right.type);
		} else {
			operandType = left.type;
		}
		// The casts are built once here, so evaluation only unboxes.
		Node leftOperand = cast(left, operandType);
		Node rightOperand = cast(right, operandType);
		int resultType;
		// Comparisons yield a boolean, while every other operator keeps the operand type, e.g. int
		// 7 / int 2 stays int and gives 3.
		if (comparison) {
			resultType = TYPE_BOOLEAN;
		} else {
			resultType = operandType;
		}
		return new Node(resultType, new Evaluator() {
			@Override
			public Object value(Ctx context) {
				return calc(kind, operandType, leftOperand.value(context), rightOperand.value(context));
			}
		});
	}

	/** Operator kind on two values of the given type. */
	static Object calc(int kind, int type, Object left, Object right) {
		// Numeric comparisons run in double whatever the operand type, e.g. float 3.0 == float 3.0
		// is compared as 3.0 == 3.0; NaN makes every comparison false except !=.
		if (kind >= EQL && kind <= NEQ && type <= TYPE_DOUBLE) {
			double leftValue = ((Number) left).doubleValue();
			double rightValue = ((Number) right).doubleValue();
			switch (kind) {
			case EQL:
				return leftValue == rightValue;
			case GEQ:
				return leftValue >= rightValue;
			case LEQ:
				return leftValue <= rightValue;
			case GRE:
				return leftValue > rightValue;
			case LES:
				return leftValue < rightValue;
			default:
				return leftValue != rightValue;
			}
		}
		// Non-numbers compare with Objects.equals, so strings compare by content and two nulls
		// count as equal; the result is flipped for NEQ.
		if (kind == EQL || kind == NEQ) {
			return Objects.equals(left, right) == (kind == EQL);
		}
		// Unlike AND and OR, boolean &, | and ^ always evaluate both sides, because both values
		// are computed before calc is called.
		if (type == TYPE_BOOLEAN) {
			boolean leftValue = (Boolean) left;
			boolean rightValue = (Boolean) right;
			if (kind == BITAND) {
				return leftValue & rightValue;
			}
			if (kind == BITOR) {
				return leftValue | rightValue;
			}
			return leftValue ^ rightValue;
		}
		// Java int arithmetic: overflow wraps, DIV and MOD by zero throw ArithmeticException, and
		// shifts use only the low five bits of the count (1 << 33 gives 2).
		if (type == TYPE_INT) {
			int leftValue = (Integer) left;
			int rightValue = (Integer) right;
			switch (kind) {
			case PLUS:
				return leftValue + rightValue;
			case SUB:
				return leftValue - rightValue;
			case MUL:
				return leftValue * rightValue;
			case DIV:
				return leftValue / rightValue;
			case MOD:
				return leftValue % rightValue;
			case BITAND:
				return leftValue & rightValue;
			case BITOR:
				return leftValue | rightValue;
			case BITXOR:
				return leftValue ^ rightValue;
			case SIGNEDSHIFTLEFT:
				return leftValue << rightValue;
			case SIGNEDSHIFTRIGHT:
				return leftValue >> rightValue;
			default:
				return leftValue >>> rightValue;
			}
		}
		// Float and double division by zero gives infinity or NaN rather than throwing, and %
		// keeps the sign of the left operand.
		if (type == TYPE_FLOAT) {
			float leftValue = (Float) left;
			float rightValue = (Float) right;
			switch (kind) {
			case PLUS:
				return leftValue + rightValue;
			case SUB:
				return leftValue - rightValue;
			case MUL:
				return leftValue * rightValue;
			case DIV:
				return leftValue / rightValue;
			default:
				return leftValue % rightValue;
			}
		}
		// Only double operands reach this point, since int, float and boolean were handled above
		// and strings never get past the parse checks for these kinds.
		double leftValue = (Double) left;
		double rightValue = (Double) right;
		switch (kind) {
		case PLUS:
			return leftValue + rightValue;
		case SUB:
			return leftValue - rightValue;
		case MUL:
			return leftValue * rightValue;
		case DIV:
			return leftValue / rightValue;
		default:
			return leftValue % rightValue;
		}
	}

	/** The type that values of all the nodes convert to: the promoted number type, or their one type. */
	private static int common(Token function, List<Node> nodes) throws ParseException {
		// Starts from the first node's type; numbers widen to the largest type, while a non-number
		// must match exactly, e.g. [int, double, float] gives double but [int, string] fails. The
		// list must not be empty.
		int type = nodes.get(0).type;
		for (Node node : nodes) {
			if (node.type <= TYPE_DOUBLE && type <= TYPE_DOUBLE) {
				type = Math.max(type, node.type);
			} else if (node.type != type) {
				throw mismatch(function, NAMES[type] + " and " + NAMES[node.type]);
			}
		}
		return type;
	}

	private static void check(Token function, boolean fits) throws ParseException {
		if (!fits) {
			throw mismatch(function, "wrong arguments");
		}
	}

	/** A function or aggregator call. */
	public static Node function(Token function, List<Node> args) throws ParseException {
		// args must hold at least one node, since get(0) is called before any count check.
		int kind = function.kind;
		int count = args.size();
		Node first = args.get(0);
		// True only when every argument is int, float or double.
		boolean numbers = true;
		for (Node arg : args) {
			if (arg.type > TYPE_DOUBLE) {
				numbers = false;
			}
		}
		switch (kind) {
		// IF(cond, a, b): both branches are cast to their common type here, and each call
		// evaluates only the chosen branch, so an aggregator in the other branch does not fold
		// that document.
		case IF: {
			check(function, count == 3 && first.type == TYPE_BOOLEAN);
			int type = common(function, args.subList(1, 3));
			Node whenTrue = cast(args.get(1), type);
			Node whenFalse = cast(args.get(2), type);
			return new Node(type, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					if ((Boolean) first.value(context)) {
						return whenTrue.value(context);
					}
					return whenFalse.value(context);
				}
			});
		}
		// Computed in double and boxed back as the common type, e.g. MAX(2, 3.5) gives double 3.5;
		// ints survive the double round trip exactly.
		case MAX:
		case MIN: {
			check(function, count >= 2 && numbers);
			int type = common(function, args);
			return new Node(type, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					// The first argument is evaluated once, so an aggregator there folds each document once.
					double extreme = dbl(first, context);
					for (Node arg : args.subList(1, count)) {
						if (kind == MAX) {
							extreme = Math.max(extreme, dbl(arg, context));
						} else {
							extreme = Math.min(extreme, dbl(arg, context));
						}
					}
					return num(type, extreme);
				}
			});
		}
		// Any number of numeric arguments; the sum is taken in double and divided by count, e.g.
		// AVG(1, 2) gives 1.5, and count is at least one.
		case AVG:
			check(function, numbers);
			return new Node(TYPE_DOUBLE, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					double sum = 0;
					for (Node arg : args) {
						sum += dbl(arg, context);
					}
					return sum / count;
				}
			});
		// Exactly one number; a negative argument gives NaN, as Math.sqrt does.
		case SQRT:
			check(function, count == 1 && first.type <= TYPE_DOUBLE);
			return new Node(TYPE_DOUBLE, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					return Math.sqrt(dbl(first, context));
				}
			});
		// Two numbers; both are widened to double and the result is always a double node.
		case POW:
			check(function, count == 2 && numbers);
			return new Node(TYPE_DOUBLE, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					return Math.pow(dbl(first, context), dbl(args.get(1), context));
				}
			});
		// Counts UTF-16 chars, as String.length does.
		case STRLEN:
			check(function, count == 1 && first.type == TYPE_STRING);
			return new Node(TYPE_INT, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					return ((String) first.value(context)).length();
				}
			});
		// CONCAT joins all its arguments; CONCATWS takes the first as separator and joins the
		// rest, so CONCATWS needs two arguments and CONCAT one. Any type is appended, e.g.
		// CONCATWS("-", 1, true) gives "1-true".
		case CONCAT:
		case CONCATWS: {
			int from;
			if (kind == CONCAT) {
				from = 0;
			} else {
				from = 1;
			}
			check(function, count > from);
			return new Node(TYPE_STRING, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					String separator;
					if (from == 0) {
						separator = "";
					} else {
						// The separator is evaluated once per call, not once per gap.
						separator = String.valueOf(first.value(context));
					}
					StringBuilder text = new StringBuilder();
					for (int j = from; j < count; j++) {
						if (j > from) {
							text.append(separator);
						}
						text.append(args.get(j).value(context));
					}
					return text.toString();
				}
			});
		}
		// All arguments must be boolean; evaluation stops at the first true one, so later
		// arguments, and any aggregators in them, are skipped.
		case FNBOOLORMANY: {
			boolean booleans = true;
			for (Node arg : args) {
				if (arg.type != TYPE_BOOLEAN) {
					booleans = false;
				}
			}
			check(function, booleans);
			return new Node(TYPE_BOOLEAN, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					for (Node arg : args) {
						if ((Boolean) arg.value(context)) {
							return true;
						}
					}
					return false;
				}
			});
		}
		// Arguments are condition, value pairs followed by a default value, so the count is odd
		// and at least three, e.g. SWITCH(c1, v1, c2, v2, d).
		case SWITCH: {
			check(function, count >= 3 && count % 2 == 1);
			SwitchList<Node> cases = new SwitchList<Node>();
			List<Node> values = new ArrayList<Node>();
			// The values sit at odd indices, and the default is added so that all results share
			// one common type.
			for (int j = 1; j < count; j += 2) {
				values.add(args.get(j));
			}
			values.add(args.get(count - 1));
			int type = common(function, values);
			// Each condition must be boolean; it is stored through its boolean face and paired
			// with its value cast to the common type.
			for (int j = 0; j < count - 1; j += 2) {
				if (args.get(j).type != TYPE_BOOLEAN) {
					throw mismatch(function, "condition " + NAMES[args.get(j).type]);
				}
				cases.add((BooleanExpressionNode) args.get(j).face(), cast(args.get(j + 1), type));
			}
			Node other = cast(args.get(count - 1), type);
			return new Node(type, new Evaluator() {
				@Override
				public Object value(Ctx context) {
					Node chosen;
					// Conditions run with the VarContext on normal passes and without it on final
					// ones; a null result means no pair was picked, and the default is evaluated.
					if (context.isFinal) {
						chosen = cases.evaluateFinal(context.objAggVals, context.intAggVals, context.floatAggVals,
								context.doubleAggVals, context.booleanAggVals);
					} else {
						chosen = cases.evaluate(context.vc, context.objAggVals, context.intAggVals,
								context.floatAggVals, context.doubleAggVals, context.booleanAggVals);
					}
					if (chosen == null) {
						return other.value(context);
					}
					return chosen.value(context);
				}
			});
		}
		// Aggregators become Agg nodes; the bitwise ones take exactly one int argument.
		case AGGBITAND:
		case AGGBITOR:
			check(function, count == 1 && first.type == TYPE_INT);
			return new Agg(kind, TYPE_INT, first, null);
		case AGGCONCAT:
			check(function, count == 1);
			// Any single argument, made text by cast before it is folded.
			return new Agg(kind, TYPE_STRING, cast(first, TYPE_STRING), null);
		case AGGCONCATWS:
			check(function, count == 2);
			// The separator is the first argument and the folded value the second; both become
			// text.
			return new Agg(kind, TYPE_STRING, cast(args.get(1), TYPE_STRING), cast(first, TYPE_STRING));
		default:
			// The remaining kinds take one numeric argument and fold in that argument's own type,
			// e.g. a sum over ints stays an int.
			check(function, count == 1 && first.type <= TYPE_DOUBLE);
			return new Agg(kind, first.type, first, null);
		}
	}

	/**
	 * An aggregator: evaluate folds its argument's value into the node's slate entry (in the slate
	 * of its type; strings in the object slate) and returns that value; the final evaluation
	 * returns the fold.
	 */
	public static class Agg extends Node implements AggregatorExpressionNode {
		private final int kind;
		private final Node argument;
		/**
		 * Set only for AGGCONCATWS; every other aggregator holds null.
		 */
		private final Node separator;

		Agg(int kind, int type, Node argument, Node separator) {
			super(type, null);
			this.kind = kind;
			this.argument = argument;
			this.separator = separator;
		}

		@Override
		public Object value(Ctx context) {
			// A normal pass folds and returns this document's argument value, not the running
			// fold; a final pass returns the slate.
			if (!context.isFinal) {
				return fold(context);
			}
			Object slate = get(context);
			// A null slate means AGGCONCATWS has folded nothing yet, since its slate starts at
			// null; it reads as the empty string.
			if (slate == null) {
				return "";
			}
			return slate;
		}

		/**
		 * Evaluates the argument once, combines it with the slate by kind and writes the result
		 * back; slate and value share the node's type, so calc gets matching boxes, e.g. an int
		 * sum with slate 5 and value 3 stores 8.
		 */
		private Object fold(Ctx context) {
			Object value = argument.value(context);
			Object slate = get(context);
			switch (kind) {
			case AGGSUM:
				put(context, calc(PLUS, type, slate, value));
				break;
			case AGGPROD:
				put(context, calc(MUL, type, slate, value));
				break;
			case AGGMAX:
				// Max and min go through double and back to the node's type, which is exact for
				// int arguments.
				put(context, num(type, Math.max(((Number) slate).doubleValue(), ((Number) value).doubleValue())));
				break;
			case AGGMIN:
				put(context, num(type, Math.min(((Number) slate).doubleValue(), ((Number) value).doubleValue())));
				break;
			case AGGBITAND:
				put(context, calc(BITAND, TYPE_INT, slate, value));
				break;
			case AGGBITOR:
				put(context, calc(BITOR, TYPE_INT, slate, value));
				break;
			case AGGCONCAT:
				// Starting from "", folding "a" then "b" gives "a", then "ab".
				put(context, slate + (String) value);
				break;
			default:
				// The first fold stores the value alone, and later folds put in the separator
				// evaluated for the current document, e.g. a then b with "," give "a,b".
				if (slate == null) {
					put(context, value);
				} else {
					put(context, slate + String.valueOf(separator.value(context)) + value);
				}
			}
			// Returning the argument means that, on a normal pass, the parent sees this document's
			// value.
			return value;
		}

		/**
		 * The node itself is the key, and Node does not override equals, so each Agg has its own
		 * entry; primitive slates come back boxed.
		 */
		private Object get(Ctx context) {
			if (type == TYPE_INT) {
				return context.intAggVals.getInt(this);
			}
			if (type == TYPE_FLOAT) {
				return context.floatAggVals.getFloat(this);
			}
			if (type == TYPE_DOUBLE) {
				return context.doubleAggVals.getDouble(this);
			}
			return context.objAggVals.get(this);
		}

		/**
		 * Numbers go through Number into the slate's type, so initSlate's double start lands as
		 * int or float as needed; strings and null go to the object slate.
		 */
		private void put(Ctx context, Object value) {
			if (type == TYPE_INT) {
				context.intAggVals.put(this, ((Number) value).intValue());
			} else if (type == TYPE_FLOAT) {
				context.floatAggVals.put(this, ((Number) value).floatValue());
			} else if (type == TYPE_DOUBLE) {
				context.doubleAggVals.put(this, ((Number) value).doubleValue());
			} else {
				context.objAggVals.put(this, value);
			}
		}

		/** The slates hold all the state. */
		@Override
		public void reset() {
		}

		@Override
		public void initSlate(Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean) {
			// The start is the identity of the fold: 1 for product, -1 (all bits set) for bitwise
			// and, the extreme of the type for max and min, and 0 otherwise.
			double start;
			if (kind == AGGPROD) {
				start = 1;
			} else if (kind == AGGBITAND) {
				start = -1;
			} else if (kind == AGGMAX) {
				// For int, Integer.MIN_VALUE lets any argument replace it; float and double start
				// at negative infinity.
				if (type == TYPE_INT) {
					start = Integer.MIN_VALUE;
				} else {
					start = Double.NEGATIVE_INFINITY;
				}
			} else if (kind == AGGMIN) {
				if (type == TYPE_INT) {
					start = Integer.MAX_VALUE;
				} else {
					start = Double.POSITIVE_INFINITY;
				}
			} else {
				start = 0;
			}
			Object initial;
			// String slates: AGGCONCAT starts empty, while AGGCONCATWS starts null so its first
			// fold can see that there is no separator to add.
			if (type != TYPE_STRING) {
				initial = num(type, start);
			} else if (kind == AGGCONCAT) {
				initial = "";
			} else {
				initial = null;
			}
			// A throwaway Ctx with no VarContext carries the maps to put; nothing is evaluated, so
			// its null vc is never read.
			put(new Ctx(null, slateObject, slateInt, slateFloat, slateDouble, slateBoolean, false), initial);
		}

		@Override
		public void updateState(VarContext ctx, Map<AggregatorExpressionNode, Object> slateObject, Object2IntOpenHashMap<AggregatorExpressionNode> slateInt, Object2FloatOpenHashMap<AggregatorExpressionNode> slateFloat, Object2DoubleOpenHashMap<AggregatorExpressionNode> slateDouble, Object2BooleanOpenHashMap<AggregatorExpressionNode> slateBoolean) {
			// Folds one document into the given slates, reading variables from ctx, like a normal
			// evaluation of this node; the returned value is dropped.
			fold(new Ctx(ctx, slateObject, slateInt, slateFloat, slateDouble, slateBoolean, false));
		}
	}

	/** This node through the node interface of its type. */
	public ExpressionNode face() {
		// Each call returns a new adapter that wraps its parameters in a new Ctx for every
		// evaluation and unboxes the result; the final methods pass a null VarContext, so reaching
		// a Var there throws.
		switch (type) {
		case TYPE_INT:
			return new IntExpressionNode() {
				public int evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (Integer) value(new Ctx(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, false));
				}

				public int evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (Integer) value(new Ctx(null, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, true));
				}
			};
		case TYPE_FLOAT:
			return new FloatExpressionNode() {
				public float evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (Float) value(new Ctx(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, false));
				}

				public float evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (Float) value(new Ctx(null, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, true));
				}
			};
		case TYPE_DOUBLE:
			return new DoubleExpressionNode() {
				public double evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (Double) value(new Ctx(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, false));
				}

				public double evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (Double) value(new Ctx(null, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, true));
				}
			};
		case TYPE_BOOLEAN:
			return new BooleanExpressionNode() {
				public boolean evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (Boolean) value(new Ctx(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, false));
				}

				public boolean evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (Boolean) value(new Ctx(null, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, true));
				}
			};
		// Every type other than the four above is given the string interface.
		default:
			return new StringExpressionNode() {
				public String evaluate(VarContext vc, Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (String) value(new Ctx(vc, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, false));
				}

				public String evaluateFinal(Map<AggregatorExpressionNode, Object> objAggVals, Object2IntOpenHashMap<AggregatorExpressionNode> intAggVals, Object2FloatOpenHashMap<AggregatorExpressionNode> floatAggVals, Object2DoubleOpenHashMap<AggregatorExpressionNode> doubleAggVals, Object2BooleanOpenHashMap<AggregatorExpressionNode> booleanAggVals) {
					return (String) value(new Ctx(null, objAggVals, intAggVals, floatAggVals, doubleAggVals,
							booleanAggVals, true));
				}
			};
		}
	}
}
