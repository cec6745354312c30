/*
 * Chooses how new result rows are built for a data store. The default source ignores its arguments
 * and returns a plain ResultValueRow. The transformed source passes its RowLevelTransformer,
 * together with the store, aliases and slate, to a TransformedResultValueRow.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.transform.RowLevelTransformer;

import java.util.HashMap;

public abstract class ResultValueRowSource
{
	public abstract ResultValueRow newResultValueRow(DataStore ds, HashMap<Field, String> aliases,
			HashMap<Field, HashMap<String, CellTuple>> slate);

	static class DeafultResultValueRowSource extends ResultValueRowSource
	{
		@Override
		public ResultValueRow newResultValueRow(DataStore ds, HashMap<Field, String> aliases,
				HashMap<Field, HashMap<String, CellTuple>> slate)
		{
			// The store, aliases and slate are not used for a plain row.
			return new ResultValueRow();
		}
	}

	static class TransformedResultValueRowSource extends ResultValueRowSource
	{
		private RowLevelTransformer rowLevelTransformer;

		TransformedResultValueRowSource(RowLevelTransformer rowLevelTransformer)
		{
			this.rowLevelTransformer = rowLevelTransformer;
		}

		@Override
		public ResultValueRow newResultValueRow(DataStore ds, HashMap<Field, String> aliases,
				HashMap<Field, HashMap<String, CellTuple>> slate)
		{
			// Every row from this source shares the one transformer given at construction.
			return new TransformedResultValueRow(rowLevelTransformer, ds, aliases, slate);
		}
	}

	/**
	 * Shared instance; it is not final, so assigning it changes the source for every caller that
	 * reads it.
	 */
	public static ResultValueRowSource DEFAULT_SOURCE = new DeafultResultValueRowSource();
}
