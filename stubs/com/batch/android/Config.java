// Stand-in for the Batch SDK's configuration (com.batch.android.Config): the app's API key.
package com.batch.android;

public final class Config
{
    private final String apiKey;

    public Config(String apiKey)
    {
        this.apiKey = apiKey;
    }
}
