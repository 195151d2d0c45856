/*
 * Builds the FIDO2 client on top of GoogleApi: a static Api descriptor named "Fido.FIDO2_API" is
 * created once with its client builder and factory, and the constructor passes every argument
 * straight to GoogleApi.
 */
package fido.client;

import android.content.Context;

import app.options.ApiOptions;
import api.ApiSettings;
import api.ClientFactory;
import api.Api;
import api.GoogleApi;

import client.ClientBuilder;

public final class Fido2Client extends GoogleApi {
    public static final Api FIDO2_API;

    static {
        ClientFactory clientFactory = new ClientFactory();
        FIDO2_API = new Api("Fido.FIDO2_API", new ClientBuilder(5), clientFactory);
    }

    public Fido2Client(Context context, Api api, ApiSettings apiSettings, ApiOptions apiOptions) {
        super(context, api, apiSettings, apiOptions);
    }
}
