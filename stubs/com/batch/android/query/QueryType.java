// Stand-in for the Batch SDK's kinds of server queries (com.batch.android.query.QueryType).
package com.batch.android.query;

public enum QueryType
{
    CODE,
    CONDITIONAL_CODE,
    ATTRIBUTES_CHECK
}
