/*
 * Covers three SDK helpers against a loopback MockWebServer that each test gets fresh in setUp and
 * loses in tearDown: the image upload reached through MultiModalDialog.ossUploadImg, the
 * RmsAnimator wave bars together with the Utils byte and millisecond conversions, and ApiCaller's
 * JSON requests. Uploads complete through a callback, so a latch makes each one synchronous for
 * the test.
 */
package com.velriria.multimodal_dialog;

import static org.junit.Assert.*;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.velriria.multimodal_dialog.oss.OssParam;
import com.velriria.multimodal_dialog.oss.OssUploadCallBack;
import com.velriria.multimodal_dialog.util.ApiCaller;
import com.velriria.multimodal_dialog.widget.wavebar.RecognitionBar;
import com.velriria.multimodal_dialog.widget.wavebar.RmsAnimator;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkToolsTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The access key id has surrounding spaces; the upload test expects the signature header to
     * start with "OSS ak:", so it is trimmed before signing.
     */
    private OssParam ossParam(Long expiration) {
        OssParam p = new OssParam();
        p.setEndpoint("http://127.0.0.1:" + server.getPort());
        p.setAccessKeyId(" ak ");
        p.setAccessKeySecret("sk");
        p.setSecurityToken("sts");
        p.setBuckName("bkt");
        p.setObjectKey("img/a.jpg");
        p.setData(new byte[]{1, 2, 3});
        p.setExpiration(expiration);
        return p;
    }

    /**
     * Waits up to 20 s for either callback; out[0] holds the URL or the ClientException, and
     * out[1] the ServiceException.
     */
    private Object[] upload(OssParam p) throws Exception {
        Object[] out = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        startUpload(p, out, done);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return out;
    }

    private void startUpload(OssParam p, Object[] out, CountDownLatch done) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The dialog is built with an empty URL because only its upload method is used.
        new MultiModalDialog(ctx, "", Constant.ChainMode.WEBSOCKET, "ws", "app", Constant.DialogMode.DUPLEX)
                .ossUploadImg(ctx, p, new OssUploadCallBack() {
                    @Override
                    public void success(String url) {
                        out[0] = url;
                        done.countDown();
                    }

                    @Override
                    public void fail(ClientException c, ServiceException s) {
                        out[0] = c;
                        out[1] = s;
                        done.countDown();
                    }
                });
    }

    @Test
    public void ossUploadEndsInPresignedUrlOrFailure() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200).setHeader("ETag", "\"e1\""));
        OssParam p = ossParam(600L);
        // The Expires bound uses second timestamps taken before and after the upload, plus 1 s of
        // slack for rounding.
        long now = System.currentTimeMillis() / 1000;
        String url = (String) upload(p)[0];
        long after = System.currentTimeMillis() / 1000;
        RecordedRequest put = server.takeRequest();
        assertEquals("PUT", put.getMethod());
        assertEquals("/bkt/img/a.jpg", put.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, put.getBody().readByteArray());
        assertTrue(put.getHeader("Authorization").startsWith("OSS ak:"));
        // A 600 s expiration is raised to 1800, and the presigned URL's Expires value lands
        // between now+1800 and after+1801.
        assertEquals(Long.valueOf(1800L), p.getExpiration());
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.getPort() + "/bkt/img/a.jpg?"));
        long expires = Long.parseLong(url.replaceAll(".*Expires=(\\d+).*", "$1"));
        assertTrue(expires >= now + 1800 && expires <= after + 1801);

        server.enqueue(new MockResponse().setResponseCode(200));
        p = ossParam(999999L);
        upload(p);
        // A 999999 s expiration is lowered to 43200.
        assertEquals(Long.valueOf(43200L), p.getExpiration());

        // An XML error reply becomes a ServiceException carrying its Code element.
        server.enqueue(new MockResponse().setResponseCode(403).setHeader("Content-Type", "application/xml")
                .setBody("<Error><Code>AccessDenied</Code><Message>no</Message><RequestId>r1</RequestId>"
                        + "<HostId>h</HostId></Error>"));
        Object[] failed = upload(ossParam(null));
        assertEquals("AccessDenied", ((ServiceException) failed[1]).getErrorCode());
        assertEquals(3, server.getRequestCount());

        // An empty security token or missing data fails with a ClientException before any request,
        // so the request count stays at 3.
        OssParam missing = ossParam(null);
        missing.setSecurityToken("");
        OssParam noData = ossParam(null);
        noData.setData(null);
        for (OssParam bad : Arrays.asList(missing, noData)) {
            assertTrue(upload(bad)[0] instanceof ClientException);
        }
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void rmsAnimatorDrivesBarsAndUtilsConvert() {
        // Bars range from 10 to 90; animate moves them only after start, and stop returns them to
        // 10.
        RecognitionBar a = new RecognitionBar(10, 90);
        RecognitionBar b = new RecognitionBar(10, 90);
        RmsAnimator animator = new RmsAnimator(Arrays.asList(a, b));
        animator.onRmsChanged(10f);
        animator.animate();
        assertEquals(10f, a.getHeight(), 0.01);
        animator.start();
        animator.animate();
        assertEquals(50f, a.getHeight(), 0.01);
        animator.animate();
        assertEquals(70f, b.getHeight(), 0.01);
        animator.onRmsChanged(4f);
        for (int i = 0; i < 20; i++) {
            animator.animate();
        }
        assertEquals(50f, a.getHeight(), 0.1);
        animator.stop();
        assertEquals(10f, b.getHeight(), 0.01);

        // 3200 bytes at 16 kHz is 100 ms, i.e. 32 bytes per ms for 16-bit mono; at 44.1 kHz, 10 ms
        // is 441 samples or 882 bytes, yet 880 is expected.
        assertEquals(100, Utils.bytesToMs(3200, 16000));
        assertEquals(3200, Utils.msToBytes(100, 16000));
        assertEquals(880, Utils.msToBytes(10, 44100));
    }

    @Test
    public void apiCallerPostsAndReturnsJsonOrNull() throws Exception {
        String url = server.url("/auth").toString();
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        JSONObject res = ApiCaller.getInstance().callApi(url, "POST", "{\"q\":2}",
                Collections.singletonMap("Authorization", "Bearer t"));
        assertEquals(1, res.getInt("ok"));
        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("{\"q\":2}", req.getBody().readUtf8());
        assertEquals("Bearer t", req.getHeader("Authorization"));

        // A 401 reply with a JSON body is still parsed and returned.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"code\":\"InvalidApiKey\"}"));
        assertEquals("InvalidApiKey", ApiCaller.getInstance().callApi(url, "GET", "", Collections.emptyMap())
                .getString("code"));
        assertEquals("GET", server.takeRequest().getMethod());

        // A non-JSON 500 reply gives null, and so does a call after the server is shut down.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("not json"));
        assertNull(ApiCaller.getInstance().callApi(url, "POST", "{}", Collections.emptyMap()));
        server.shutdown();
        assertNull(ApiCaller.getInstance().callApi(url, "POST", "{}", Collections.emptyMap()));
    }
}
