// Stand-in for the Batch SDK's web service request body (com.batch.android.body.RequestBody).
package com.batch.android.body;

public interface RequestBody
{
    byte[] toBytes();

    Object getData();

    String getContentType();
}
