/*
 * An empty class with no fields, constructors or methods declared.
 */
package com.bribetro.serviceplatform.query;

public class Select
{
}
