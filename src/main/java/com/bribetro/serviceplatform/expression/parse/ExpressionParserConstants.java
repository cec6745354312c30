/*
 * Numeric token kinds for the expression grammar and a table of their printable images, where
 * tokenImage is indexed by kind. For example, SWITCH = 12 maps to "switchif", LATEJS = 18 to
 * "lazyjs" and AGGSUM = 19 to "sum", so a constant's name need not match its keyword.
 */
package com.bribetro.serviceplatform.expression.parse;

public interface ExpressionParserConstants {

  /**
   * Kind 0 is end of input; kinds 1 to 4 have images for carriage return, space, tab and newline
   * but no named constant, which is why named kinds resume at 5.
   */
  int EOF = 0;
  int INTTYPE = 5;
  int FLOATTYPE = 6;
  int BOOLTYPE = 7;
  int DOUBLETYPE = 8;
  int STRINGTYPE = 9;
  int IF = 10;
  int MAX = 11;
  int SWITCH = 12;
  int MIN = 13;
  int AVG = 14;
  int SQRT = 15;
  int POW = 16;
  int JS = 17;
  int LATEJS = 18;
  int AGGSUM = 19;
  int AGGPROD = 20;
  int AGGMAX = 21;
  int AGGMIN = 22;
  int AGGBITAND = 23;
  int AGGBITOR = 24;
  int STRLEN = 25;
  int CONCAT = 26;
  int CONCATWS = 27;
  int AGGCONCAT = 28;
  int AGGCONCATWS = 29;
  int AGGCONCATWSEXT = 30;
  int AGGCONCATFSPS = 31;
  int FNBOOLORMANY = 32;
  int EQL = 33;
  int GEQ = 34;
  int LEQ = 35;
  int GRE = 36;
  int LES = 37;
  int NEQ = 38;
  int AND = 39;
  int OR = 40;
  int NOT = 41;
  int PLUS = 42;
  int SUB = 43;
  int MUL = 44;
  int DIV = 45;
  int MOD = 46;
  int BITXOR = 47;
  int BITAND = 48;
  int BITOR = 49;
  int BITNOT = 50;
  int SIGNEDSHIFTLEFT = 51;
  int SIGNEDSHIFTRIGHT = 52;
  int UNSIGNEDSHIFTRIGHT = 53;
  int LB = 54;
  int RB = 55;
  int COM = 56;
  int ASSIGNMENT = 57;
  /**
   * Kinds 58 to 62, and ID at 64, are literal and identifier classes whose images are bracketed
   * names rather than quoted text.
   */
  int INT = 58;
  int FLOAT = 59;
  int BOOL = 60;
  int DOUBLE = 61;
  int STRING = 62;
  int QUOTE = 63;
  int ID = 64;

  /**
   * A lexical state number, kept apart from the token kinds even though both use 0.
   */
  int DEFAULT = 0;

  /**
   * Adding a token kind means inserting its image at the matching index here, or every later
   * lookup shifts by one.
   */
  String[] tokenImage = {
    "<EOF>",
    "\"\\r\"",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"[int]\"",
    "\"[float]\"",
    "\"[bool]\"",
    "\"[double]\"",
    "\"[string]\"",
    "\"if\"",
    "\"max\"",
    "\"switchif\"",
    "\"min\"",
    "\"avg\"",
    "\"sqrt\"",
    "\"pow\"",
    "\"js\"",
    "\"lazyjs\"",
    "\"sum\"",
    "\"prod\"",
    "\"aggmax\"",
    "\"aggmin\"",
    "\"aggbitand\"",
    "\"aggbitor\"",
    "\"strlen\"",
    "\"strcat\"",
    "\"strcatws\"",
    "\"aggstrcat\"",
    "\"aggstrcatws\"",
    "\"aggstrcatwsext\"",
    "\"aggstrcatfsps\"",
    "\"boolormany\"",
    "\"==\"",
    "\">=\"",
    "\"<=\"",
    "\">\"",
    "\"<\"",
    "\"!=\"",
    "\"&&\"",
    "\"||\"",
    "\"!\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"%\"",
    "\"^\"",
    "\"&\"",
    "\"|\"",
    "\"~\"",
    "\"<<\"",
    "\">>\"",
    "\">>>\"",
    "\"(\"",
    "\")\"",
    "\",\"",
    "\"=\"",
    "<INT>",
    "<FLOAT>",
    "<BOOL>",
    "<DOUBLE>",
    "<STRING>",
    "\"\\'\"",
    "<ID>",
  };

}
