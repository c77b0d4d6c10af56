/*
 * Posts the login and password to the sign-in endpoint and turns the reply's "token" into a
 * Session. It is built without a session because it is the call that obtains one.
 */
package io.prover.common.v1.transport.api2.auth.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInRequest extends ProverApi2Request<Session> {
    public SignInRequest(OkHttpClient httpClient, String login, String password, INetworkRequestListener<Session> listener) {
        super(httpClient, RequestType.Post, "/auth/Auth/SignIn", listener);
        addParameter("login", login);
        addParameter("password", password);
    }

    @Override
    protected Session parse(String body, int code) throws IOException, JSONException {
        // getString throws JSONException when the reply has no "token", so parsing fails rather
        // than producing an empty Session.
        return new Session(new JSONObject(body).getString("token"));
    }
}
