package fido.client;

import android.content.Context;

import app.options.ApiOptions;
import api.ApiSettings;
import api.ClientFactory;
import api.Ed25519KeyPair;
import api.GoogleApi;

import client.ClientBuilder;

public final class Fido2Client extends GoogleApi {
    /**
     * Shared API descriptor named "Fido.FIDO2_API". It is built once when the class loads and
     * handed to each Fido2Client.
     */
    public static final Ed25519KeyPair FIDO2_API;

    static {
        ClientFactory clientFactory = new ClientFactory();
        FIDO2_API = new Ed25519KeyPair("Fido.FIDO2_API", new ClientBuilder(5), clientFactory);
    }

    public Fido2Client(Context context, Ed25519KeyPair api, ApiSettings apiSettings, ApiOptions apiOptions) {
        super(context, api, apiSettings, apiOptions);
    }
}
