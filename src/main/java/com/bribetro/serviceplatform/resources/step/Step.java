package com.bribetro.serviceplatform.resources.step;

import com.bribetro.serviceplatform.connectionmanager.db.MaxPoolConnectionException;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.exception.SPSQLException;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.Strategy2;

import java.util.HashMap;

/*
 * This Abstract class is parent class for three steps types
 * <ul>
 * <li><b>Select</b></li>
 * <li><b>Insert</b></li>
 * <li><b>HardCoded</b></li>
 * </ul>
 * 
 * @see SelectStep
 * @see HardCodedStep
 */
public abstract class Step {
	
	/**
	 * This field is public and can be reassigned from outside, even though getStrategy exists.
	 */
	public Strategy2 strategy;

	/**
	 * The slate maps each field to its values, keyed by string, produced by earlier steps;
	 * implementations read join inputs from it and may add to it.
	 */
	public abstract void excecute(ResultBucket resBucket, HashMap<Field, HashMap<String, CellTuple>> slate) throws MaxPoolConnectionException, SPSQLException;
	
	public Step(Strategy2 strategy){
		this.strategy = strategy;
	}
	
	public Strategy2 getStrategy(){
		return strategy;
	}
}
