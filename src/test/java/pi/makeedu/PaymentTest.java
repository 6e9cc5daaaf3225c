/*
 * Tests the card-app payment paths reached through the bridge. Without com.nice.appcard each
 * payment call shows a dialog whose positive button opens the market page; with it, callPayReal
 * and callPayRegist start niceappcard links for result. pay fakes the card app's OK answer, waits
 * for the page's fnPayResult call and returns the request posted to /nice/callPayProc.do, whose
 * host depends on the company number. A cancelled result shows a failure dialog.
 */
package pi.makeedu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

public class PaymentTest extends AppTest {

    @Test
    public void withoutCardAppEachCallOffersTheMarket() {
        MainActivity activity = launch();
        MainActivity.WebViewInterface bridge = bridge(activity);
        // The three calls run in turn, each answering its own dialog and checking its own started
        // market Intent.
        for (Runnable call : new Runnable[] {
                bridge::callPay,
                () -> bridge.callPayReal("C1", "S1", "1000", "100", "a0001", "BAA123", "1234567890", "2222222829", "CAT1", "T"),
                () -> bridge.callPayRegist("C1", "S1", "BAA123", "1234567890", "2222222829", "CAT1")}) {
            call.run();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals("market://details?id=com.nice.appcard", shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void payRealAndRegistStartTheCardApp() throws Exception {
        install("com.nice.appcard");
        MainActivity activity = launch();
        payReal(activity, "C1");
        Uri link = shadowOf(activity).getNextStartedActivityForResult().intent.getData();
        assertEquals("niceappcard://payment", link.getScheme() + "://" + link.getHost());
        assertEquals("BAA123", link.getQueryParameter("partner_cd"));
        // Expected as the sum of the third and fourth arguments: 1000 plus 100 gives 1100.
        assertEquals("1100", link.getQueryParameter("payPrice"));
        // "h" must be the SHA-256 of the partner code followed by the next argument, "BAA123" plus
        // "1234567890"; %064x keeps leading zeros that BigInteger would drop.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("BAA1231234567890".getBytes("UTF-8"));
        assertEquals(String.format("%064x", new BigInteger(1, hash)), link.getQueryParameter("h"));
        assertTrue(link.getQueryParameter("partner_id").length() > 0);
        // partner_id must be present but not the plain argument, so it is sent transformed.
        assertNotEquals("1234567890", link.getQueryParameter("partner_id"));

        bridge(activity).callPayRegist("C1", "S1", "BAA123", "1234567890", "2222222829", "CAT1");
        assertEquals("payadd", shadowOf(activity).getNextStartedActivityForResult().intent.getData().getHost());
    }

    @Test
    public void cardAppAnswerIsPostedAndUnpaidResultReachesThePage() throws Exception {
        Map<String, String> post = pay("C1");
        assertEquals("billing.example", post.get("host"));
        assertEquals("C1", post.get("compNo"));
        assertEquals("1100", post.get("totAmt"));
        assertEquals("M1", post.get("memberId"));
        // The card app's OTC and the partner id must reach the server changed, not as given.
        assertNotEquals("otc-1", post.get("otc"));
        assertNotEquals("1234567890", post.get("partnerId"));
        // The default callPayProc.do handler leads to the page's FAIL call with its message.
        assertEquals("javascript:fnPayResult('FAIL','결제가 승인되지 않았습니다.');", lastUrl);
    }

    @Test
    public void paidResultForTestCompanyGoesToStaging() throws Exception {
        // Replaces the shared handler with one that records the request and answers result true.
        server.removeContext("/nice/callPayProc.do");
        server.createContext("/nice/callPayProc.do", exchange -> {
            StandInServer.record(exchange, new java.util.LinkedHashMap<String, String>());
            StandInServer.answer(exchange, "{\"result\":true}");
        });
        try {
            // Company "TEST99" must send the post to staging.example and produce the OK call.
            assertEquals("staging.example", pay("TEST99").get("host"));
            assertEquals("javascript:fnPayResult('OK','');", lastUrl);
        } finally {
            // Starts a fresh server, so later tests see StandInServer's own handlers rather than
            // this replacement.
            server.stop(0);
            server = StandInServer.start(443);
        }
    }

    @Test
    public void cancelledPaymentFails() {
        install("com.nice.appcard");
        MainActivity activity = launch();
        payReal(activity, "C1");
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("결제에 실패하였습니다.", dialogMessage());

        // Clears the first failure dialog, so dialogMessage reads the one shown after the
        // registration is cancelled.
        ShadowAlertDialog.reset();
        bridge(activity).callPayRegist("C1", "S1", "BAA123", "1234567890", "2222222829", "CAT1");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("결제에 실패하였습니다.", dialogMessage());
    }

    /**
     * Set by pay, so a test can check the page call after pay has returned the posted request.
     */
    private String lastUrl;

    private Map<String, String> pay(String company) throws Exception {
        install("com.nice.appcard");
        MainActivity activity = launch();
        payReal(activity, company);
        Intent answer = new Intent().putExtra("OTC", "otc-1").putExtra("MEMBER_ID", "M1")
                .putExtra("CARD_COMP_CODE", "01").putExtra("ID_CD", "a0001").putExtra("SIGN_IMG", "");
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        // The post runs in the background, so the looper is pumped until the page's result
        // function has been called.
        await(() -> lastUrl(activity).startsWith("javascript:fnPayResult"));
        lastUrl = lastUrl(activity);
        return received("/nice/callPayProc.do").get(0);
    }

    private static void payReal(MainActivity activity, String company) {
        bridge(activity).callPayReal(company, "S1", "1000", "100", "a0001", "BAA123", "1234567890", "2222222829", "CAT1", "T");
    }
}
