/*
 * Builds each request the app sends to the server, starts it through execute and gives its data to
 * the caller's listener. One instance per application context holds one OkHttpClient, the current
 * session and a list of global network listeners. Requests that need sign-in get the session as it
 * stands when they are built. execute adds the global listeners and reads the server address anew
 * each time. signIn replaces the session, and the balance keeper loads through requestBalance,
 * which chains a currency quotes request into a balance request.
 */
package io.prover.common.v1.transport.api2;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import io.prover.common.model.IOpenable;
import io.prover.common.transport.OrderType;
import io.prover.common.transport.base.INetworkRequestBasicListener;
import io.prover.common.transport.base.INetworkRequestErrorListener;
import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.keeper.LiveNetworkDataKeeper;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.R;
import io.prover.common.v1.transport.api2.auth.request.SignInRequest;
import io.prover.common.v1.transport.api2.game.request.GetGameResultRequest;
import io.prover.common.v1.transport.api2.game.request.SendGameResultRequest;
import io.prover.common.v1.transport.api2.orders.request.GetOfferRequest;
import io.prover.common.v1.transport.api2.orders.request.OrderSwypeCodeRequest;
import io.prover.common.v1.transport.api2.orders.request.PostFileHashRequest;
import io.prover.common.v1.transport.api2.orders.response.FileHashOrder;
import io.prover.common.v1.transport.api2.orders.response.SwypeCodeOrder;
import io.prover.common.v1.transport.api2.payments.request.GetBalanceRequest;
import io.prover.common.v1.transport.api2.payments.request.GetCurrencyQuotesRequest;
import io.prover.common.v1.transport.api2.payments.request.GetInappListRequest;
import io.prover.common.v1.transport.api2.payments.request.NotifyServerOfInAppPurchaseRequest2;
import io.prover.common.v1.transport.api2.payments.request.WithdrawTokensInfoRequest;
import io.prover.common.v1.transport.api2.payments.request.WithdrawTokensRequest;
import io.prover.common.v1.transport.api2.hashcash.HashCash;
import io.prover.common.v1.transport.api2.verification.request.GetHashCashTaskRequest;
import io.prover.common.v1.transport.api2.verification.request.GetVerificationResultRequest;
import io.prover.common.v1.transport.api2.verification.request.StartVerificationRequest;
import io.prover.common.v1.transport.api2.verification.request.UploadVerificationFileRequest;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.v1.transport.api2.referral.request.GetReferralUserRequest;
import io.prover.common.v1.transport.api2.referral.request.GetReferrerRequest;
import io.prover.common.v1.transport.api2.referral.request.SetReferrerRequest;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.transport.model.IBalance;
import io.prover.common.v1.transport.model.ICurrencyRates;
import io.prover.common.v1.transport.model.IOffer;
import io.prover.common.v1.transport.model.IProverInAppSkuInfo;
import io.prover.common.v1.transport.model.IReferralUser;
import io.prover.common.v1.transport.model.IServerInAppPurchaseResponce;
import io.prover.common.v1.transport.model.IWithdrawTokensFeeInfo;
import io.prover.common.v1.transport.model.IWithdrawTokensReply;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The application's link to the server: one per application, holding the session and the balance.
 * The server's address is the default-preferences value PREF_SERVER_URL, else R.string.server_url.
 */
public class ProverTransport {

    public static final String PREF_SERVER_URL = "serverUrl";
    /**
     * Handed to the balance keeper as its timeout, together with requestBalance as the loader it
     * calls.
     */
    private static final long BALANCE_TIMEOUT = 60000;

    private static ProverTransport instance;

    private final Context context;
    /**
     * One client for every request this transport builds, so they all share its connection pool
     * and settings.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Told of every request this transport starts.
     */
    private final List<INetworkRequestListener<Object>> networkListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a session set by signIn's callback, on whatever thread that runs, is seen
     * by the next request built. A request built before the change keeps the old session.
     */
    private volatile Session session;

    /**
     * Read with the latest quotes, so that it can be shown in any currency.
     */
    public final LiveNetworkDataKeeper<IBalance> balance = new LiveNetworkDataKeeper<>(BALANCE_TIMEOUT, this::requestBalance);

    private ProverTransport(Context context) {
        this.context = context;
        // Starts from whatever AuthManager stored, so after a restart requests carry the earlier
        // sign-in without calling signIn again.
        session = AuthManager.getInstance(context).getStoredSession();
    }

    /**
     * Synchronized so that two first calls cannot build two instances. It keys on the application
     * context, so no activity is held. A new instance, with an empty listener list and the stored
     * session reloaded, is made only when that context differs from the one held.
     */
    public static synchronized ProverTransport getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ProverTransport(app);
        }
        return instance;
    }

    public Session getSession() {
        return session;
    }

    /**
     * The list is read when a request is executed, so a listener added now sees only requests
     * started after this call.
     */
    public void addNetworkListener(INetworkRequestListener<Object> listener) {
        networkListeners.add(listener);
    }

    public void removeNetworkListener(INetworkRequestListener<Object> listener) {
        networkListeners.remove(listener);
    }

    /**
     * Signs in; the session the server issues becomes this transport's, and is stored with the
     * login, before the listener hears of it.
     */
    public void signIn(String login, String password, INetworkRequestListener<Session> listener) {
        // The callback passed to the constructor saves the new session in this object and in
        // AuthManager under the login. It then clears the balance keeper, whose data was loaded
        // with the previous session.
        SignInRequest request = new SignInRequest(httpClient, login, password, new INetworkRequestListener.Builder<Session>()
                .done((r, session) -> {
                    this.session = session;
                    AuthManager.getInstance(context).storeSession(login, session);
                    balance.clear();
                })
                .build());
        // The caller's listener is added after the internal one, and execute then adds the global
        // listeners to the same request.
        request.addListener(listener);
        execute(request);
    }

    private void requestBalance(INetworkRequestListener<IBalance> listener) {
        // The quotes come first: only when they arrive is a balance request built with those rates
        // and the session current at that moment. A quotes error goes straight to listener, while
        // the balance request reports its own result and errors to listener. Both requests pass
        // through execute, so global listeners see each of them.
        execute(new GetCurrencyQuotesRequest(httpClient, new INetworkRequestListener.Builder<ICurrencyRates>()
                .done((request, rates) -> execute(new GetBalanceRequest(httpClient, session, rates, listener)))
                .error(listener)
                .build()));
    }

    /**
     * The intersection type lets one object that is only a basic listener and an error listener be
     * passed. The builder wraps it, for done and for error, into the full listener the request
     * takes.
     */
    public <L extends INetworkRequestBasicListener<List<IProverInAppSkuInfo>> & INetworkRequestErrorListener> void getInAppProductsInfo(L listener) {
        execute(new GetInappListRequest(httpClient, session, new INetworkRequestListener.Builder<List<IProverInAppSkuInfo>>()
                .done(listener)
                .error(listener)
                .build()));
    }

    public void getTransferFee(INetworkRequestListener<IWithdrawTokensFeeInfo> listener) {
        execute(new WithdrawTokensInfoRequest(httpClient, session, listener));
    }

    /**
     * @param amount in micro-PF
     */
    public void doMoneyTransfer(String address, String message, BigInteger amount, INetworkRequestListener<IWithdrawTokensReply> listener) {
        // The amount goes to the request unchanged; no scaling happens here.
        execute(new WithdrawTokensRequest(httpClient, session, address, message, amount, listener));
    }

    public void notifyServerOfInAppPurchase(Purchase purchase, INetworkRequestListener<IServerInAppPurchaseResponce> listener) {
        execute(new NotifyServerOfInAppPurchaseRequest2(httpClient, session, purchase, listener));
    }

    // Verification of a file (VerifyFileTask): hashcash task, session, upload, result. No sign-in
    // is needed; each returns its request, to be cancelled.

    public NetworkRequest<HashCashTask> getHashCashTask(INetworkRequestListener<HashCashTask> listener) {
        return started(new GetHashCashTaskRequest(httpClient, listener));
    }

    /**
     * @param fileHash Base64 of the file's hash
     */
    public NetworkRequest<String> startVerification(String fileHash, HashCash hashCash, INetworkRequestListener<String> listener) {
        return started(new StartVerificationRequest(httpClient, fileHash, hashCash, listener));
    }

    public NetworkRequest<Boolean> uploadVerificationFile(String verificationId, IOpenable file, UploadVerificationFileRequest.UploadProgressListener progressListener, INetworkRequestListener<Boolean> listener) {
        // Only the upload request gets progressListener; the global listeners added by execute
        // hear of completion, not progress.
        return started(new UploadVerificationFileRequest(httpClient, verificationId, file, progressListener, listener));
    }

    public NetworkRequest<VerificationResultReply> getVerificationResult(String verificationId, INetworkRequestListener<VerificationResultReply> listener) {
        return started(new GetVerificationResultRequest(httpClient, verificationId, listener));
    }

    /**
     * Returns the very object that was executed and had the global listeners added, keeping the
     * caller's concrete request type.
     */
    private <R extends NetworkRequest<?>> R started(R request) {
        execute(request);
        return request;
    }

    public void setReferrer(String code, String email, INetworkRequestListener<String> listener) {
        execute(new SetReferrerRequest(httpClient, session, code, email, listener));
    }

    public void getReferrer(INetworkRequestListener<IReferralUser> listener) {
        execute(new GetReferrerRequest(httpClient, session, listener));
    }

    /**
     * The user with the code or e-mail given, else the signed-in user; withReferrals adds the
     * user's direct referrals.
     */
    public void getReferralUser(boolean withReferrals, String code, String email, INetworkRequestListener<IReferralUser> listener) {
        execute(new GetReferralUserRequest(httpClient, session, withReferrals, code, email, listener));
    }

    /**
     * The server's current offer for an order type.
     */
    public void getOffer(OrderType type, INetworkRequestListener<IOffer> listener) {
        // GetOfferRequest keeps the type, because the Offer it parses needs it.
        execute(new GetOfferRequest(httpClient, session, type, listener));
    }

    public void orderSwypeCode(IOffer offer, GeoTag geoTag, INetworkRequestListener<SwypeCodeOrder> listener) {
        execute(new OrderSwypeCodeRequest(httpClient, session, offer, geoTag, listener));
    }

    /**
     * The order is the one orderSwypeCode returned, so the two calls run in that order for one
     * file.
     */
    public void postFileHash(SwypeCodeOrder order, byte[] fileHash, boolean swypeConfirmed, GeoTag geoTag, INetworkRequestListener<FileHashOrder> listener) {
        execute(new PostFileHashRequest(httpClient, session, order, fileHash, swypeConfirmed, geoTag, listener));
    }

    // Game results: the user's latest and best game in a mode; a finished game, placed by the server.

    public void getGameResult(GameMode gameMode, INetworkRequestListener<? super IGameGetResultResponce> listener) {
        // For a mode with no server name, GetGameResultRequest throws IllegalArgumentException
        // here, on the caller's thread, before anything is sent and without calling listener.
        execute(new GetGameResultRequest(httpClient, session, gameMode, listener));
    }

    public void sendGameResult(GameData gameData, GeoTag geoTag, INetworkRequestListener<? super IGameSendResultResponse> listener) {
        execute(new SendGameResultRequest(httpClient, session, gameData, geoTag, listener));
    }

    /**
     * Public, so requests built elsewhere also get the global listeners and the configured
     * address.
     */
    public void execute(NetworkRequest<?> request) {
        // A listener added to the list after this loop does not see this request.
        for (INetworkRequestListener<Object> listener : networkListeners) {
            request.addListener(listener);
        }
        // Read on every call, so a change to PREF_SERVER_URL takes effect from the next request
        // onward; R.string.server_url is used while the preference is unset.
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SERVER_URL, context.getString(R.string.server_url));
        // HttpUrl.get throws IllegalArgumentException for a malformed address, on the caller's
        // thread, before the request runs.
        request.execute(HttpUrl.get(url));
    }
}
