// Stand-in: a Play services GoogleApi client (API descriptor and constructor only).
package app.client;

import android.content.Context;

import api.ApiSettings;
import api.ClientFactory;
import api.Api;
import api.GoogleApi;

import app.options.ApiOptions;

import client.ClientBuilder;

public final class PlayServicesClient extends GoogleApi {
    public static final Api API = new Api("PlayServicesClient.API", new ClientBuilder(0), new ClientFactory());

    public PlayServicesClient(Context context, ApiOptions options) {
        super(context, API, new ApiSettings(), options);
    }
}
