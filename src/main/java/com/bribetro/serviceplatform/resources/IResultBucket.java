/*
 * Base for result buckets: subclasses must serialise themselves through write, using a
 * select-field filter and an alias map. Each bucket also carries a Decoder tag, which starts as
 * the default decoder and can be replaced.
 */
package com.bribetro.serviceplatform.resources;

import com.bribetro.serviceplatform.datadriver.Field;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public abstract class IResultBucket
{
	/**
	 * A Decoder holds only a name, and the two shared instances differ only in that name.
	 */
	public static abstract class Decoder
	{
		/**
		 * Public and mutable, so a caller can rename even the shared instances.
		 */
		public String decoderName = "";

		public Decoder(String decoderName)
		{
			this.decoderName = decoderName;
		}

		public String getDecoderName()
		{
			return decoderName;
		}

		public static final Decoder STRING_DECODER = new Decoder("StringResultDecoder")
        {
			};
        public static final Decoder DEFAULT_DECODER = new Decoder("DefaultResultDecoder")
        {
			};
    }

    /**
     * Every bucket starts with DEFAULT_DECODER until setDecoder is called.
     */
    public Decoder decoder = Decoder.DEFAULT_DECODER;

    public abstract void write(DataOutputStream os, HashSet<Field> selectFieldsInAllSteps, HashMap<Field, String> aliases)
            throws IOException;

    public void setDecoder(Decoder decoder)
    {
        this.decoder = decoder;
    }

    public Decoder getDecoder()
    {
        return this.decoder;
    }
}
