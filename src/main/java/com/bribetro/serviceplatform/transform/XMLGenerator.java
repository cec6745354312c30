/*
 * Turns a ResultBucket into an XML-style string wrapped in a StringResultBucket. Each data store
 * becomes an element named after it, each row a datarow element and each cell an element named
 * after its field. A cell that refers to another bucket is replaced by that bucket's whole
 * rendering. Several data stores yield sibling elements with no enclosing root.
 */
package com.bribetro.serviceplatform.transform;

import com.bribetro.serviceplatform.datadriver.DataStore;
import com.bribetro.serviceplatform.datadriver.Field;
import com.bribetro.serviceplatform.resources.CellTuple;
import com.bribetro.serviceplatform.resources.IResultBucket;
import com.bribetro.serviceplatform.resources.ResultBucket;
import com.bribetro.serviceplatform.resources.ResultValueRow;
import com.bribetro.serviceplatform.resources.StringResultBucket;

import java.util.Vector;

public class XMLGenerator implements ResultBucketTransformer {


    public void init(final String... args) {
        System.out.println("Initiated class ::" + getClass().getCanonicalName());
    }

    public IResultBucket transform(final ResultBucket rb) throws Exception {
        System.out.println("Transforming the resultbucket to XML");
        final String xml = getXML(rb);
        System.out.println("Printing XML!!!!" + xml);
        return new StringResultBucket(xml);
    }

    /**
     * Example: a data store named users with one row whose field id holds 7 renders as
     * <users><datarow><id>7</id></datarow></users>.
     */
    private String getXML(final ResultBucket rb) throws Exception {

        final StringBuilder sb = new StringBuilder();
        // The cursor calls run in this order: startIterator once, then for each data store
        // startDSIterator before the nextRow and getRow calls.
        rb.startIterator();
        DataStore ds = null;
        while((ds = rb.nextDataStore()) != null ) {
            int rowCount = 0;
            rb.startDSIterator();
            sb.append("<" + ds.getName() + ">");
            while(rb.nextRow()) {
                final ResultValueRow row = rb.getRow();
                sb.append("<datarow>");
                final Vector<CellTuple> rowData = row.getData();
                for(final CellTuple ct : rowData) {
                    // nested result buckets are rendered inline
                    final ResultBucket internalRB =  ct.getReferredByResult();
                    if (internalRB != null) {
                        // The nested bucket is walked through its own cursor calls, and all of its
                        // data stores end up inside the current datarow.
                        sb.append(getXML(internalRB));
                    } else {
                        final Field f = ct.getField();
                        // A null value is appended as the text null.
                        sb.append("<" + f.getName() + ">").append(ct.getValue()).append("</" + f.getName() + ">");
                    }
                }

                sb.append("</datarow>");
                rowCount++;
            }

            sb.append("</" + ds.getName() + ">");
        }
        return sb.toString();
    }
}
