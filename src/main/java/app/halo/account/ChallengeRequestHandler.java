/*
 * Finishes a passkey ceremony on the server. Given the credential JSON produced on the device, e()
 * calls ApiClient.completePasskey with the stored deployment and the challenge's id. Kind 0 sends
 * it as "registration" and any other kind as "authentication". Whatever completePasskey returns is
 * handed back unchanged to the caller of e().
 */
package app.halo.account;

import app.halo.ApiClient;
import app.halo.PasskeyChallenge;
import clock.Deployment;

public final class ChallengeRequestHandler implements b4.l_2 {
    public final int kind;
    public final ApiClient service;
    public final Deployment deployment;
    public final PasskeyChallenge request;

    public ChallengeRequestHandler(ApiClient apiClient, Deployment deployment, PasskeyChallenge challenge, int kind) {
        this.kind = kind;
        this.service = apiClient;
        this.deployment = deployment;
        this.request = challenge;
    }

    @Override
    public final Object e(Object obj) {
        // CredentialResultCallback builds kind 0 after a credential is created and kind 1 after
        // one is retrieved.
        int currentKind = this.kind;
        String responseJson = (String) obj;
        switch (currentKind) {
            case 0:
                c4.i_2.e(responseJson, "it");
                String challengeId = this.request.challengeId;
                ApiClient apiClient = this.service;
                apiClient.getClass();
                Deployment deployment = this.deployment;
                c4.i_2.e(deployment, "deployment");
                c4.i_2.e(challengeId, "challengeId");
                // The ceremony name is the only difference between the two branches. The response
                // JSON is passed on exactly as it was received.
                return apiClient.completePasskey(deployment, "registration", challengeId, responseJson);
            default:
                c4.i_2.e(responseJson, "it");
                String challengeId2 = this.request.challengeId;
                ApiClient apiClient2 = this.service;
                apiClient2.getClass();
                Deployment deployment2 = this.deployment;
                c4.i_2.e(deployment2, "deployment");
                c4.i_2.e(challengeId2, "challengeId");
                return apiClient2.completePasskey(deployment2, "authentication", challengeId2, responseJson);
        }
    }
}
