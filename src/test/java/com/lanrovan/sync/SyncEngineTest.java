/*
 * Drives TaskManager queues of sync tasks within the test process. One test runs an HttpServer on
 * the loopback address that echoes each request body, so the client must decode exactly what it
 * encoded; the others write a response XML to a temporary file and give it to a parser task as its
 * payload. Every run goes through the run helper, which adds tasks in order, starts the queue and
 * blocks on a latch until the ProgressListener's onResult reports. Tasks run in the order added,
 * so a transfer must be queued before the parser that reads its response.
 */
package com.lanrovan.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lanrovan.CoreTestSupport;
import com.lanrovan.FrameManager;
import com.lanrovan.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sync engine's rules: the request body goes out zipped and ciphered and comes back the same
 * way, which result codes count as success, and when the queue stops or goes on after a failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncEngineTest {
    /**
     * Created only by the echo test; tearDown stops it when it was set.
     */
    private HttpServer server;
    /**
     * Filled by the server's handler with each request body and read after run returns.
     */
    private final ArrayList<byte[]> received = new ArrayList<byte[]>();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Runs the tasks on a TaskManager and waits for the result it reports. */
    private static ResultInfo run(BaseTask... tasks) throws Exception {
        // One result per run is expected, so the latch counts one; the one-element array lets the
        // anonymous listener hand the result out.
        final CountDownLatch done = new CountDownLatch(1);
        final ResultInfo[] out = new ResultInfo[1];
        TaskManager queue = new TaskManager(new ProgressListener() {
            public void onProgress(int current, int total) {
            }

            public void onResult(ResultInfo result) {
                out[0] = result;
                done.countDown();
            }
        });
        for (BaseTask t : tasks) {
            queue.addTask(t);
        }
        queue.start();
        // A 20-second limit turns a queue that never reports into a failed assertion instead of a
        // hung test.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return out[0];
    }

    /**
     * Writes the XML as UTF-8 to a temporary file and makes it the parser's payload, as a
     * downloaded response would be.
     */
    private static XmlResponseTask parserOf(String xml) throws Exception {
        File f = File.createTempFile("resp", ".xml");
        FileOutputStream out = new FileOutputStream(f);
        out.write(xml.getBytes("utf-8"));
        out.close();
        XmlResponseTask parser = new XmlResponseTask();
        parser.setPayload(f);
        return parser;
    }

    @Test
    public void requestBodyGoesOutZippedAndCipheredAndItsEchoIsReadBack() throws Exception {
        // A server that answers with the very bytes it got: the client must undo its own encoding.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Copies the whole request body; read returns -1 at the end of the stream, which ends the
        // loop.
        server.createContext("/transfer", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            received.add(body.toByteArray());
            // The declared length equals the body size, so the response is exactly the bytes
            // received.
            exchange.sendResponseHeaders(200, body.size());
            OutputStream os = exchange.getResponseBody();
            os.write(body.toByteArray());
            os.close();
        });
        server.start();
        // The host is config.xml's; only the port is this server's.
        FrameManager.serverPort = server.getAddress().getPort();

        // Random padding makes the zip span several 4096-byte cipher blocks.
        StringBuilder xml = new StringBuilder("<wac-response result=\"0\" lastmodifytime=\"1400000000\">");
        xml.append("<bb><r>news-type-1</r><s>Tips</s><w>3</w></bb>");
        // 300 random UUIDs of 36 characters inside <x></x> add 300 × 43 = 12,900 bytes that
        // compress poorly, keeping the zip above 4096 bytes.
        for (int i = 0; i < 300; i++) {
            xml.append("<x>").append(UUID.randomUUID()).append("</x>");
        }
        xml.append("</wac-response>");

        // The transfer sends this text; its response goes to the parser set as payload, whose
        // listener is expected to store lastmodifytime and the bb row.
        TransferTask transfer = new TransferTask();
        transfer.setAnonymous(true);
        transfer.setContent(xml.toString());
        ElementParser parser = new ElementParser();
        parser.setListener(new LastModifyTask(SyncManager.getInstance()));
        transfer.setPayload(parser);
        // The transfer is queued before the parser, so the parser reads the response the transfer
        // has just received.
        ResultInfo result = run(transfer, parser);

        assertTrue(result.note, result.success);
        byte[] wire = received.get(0);
        // The body spans more than one 4096-byte block.
        assertTrue(wire.length > 4096);
        // the body is the zip alone, with nothing after it
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // A plain zip of the same text under the entry name content has the same length as the
        // body, so the ciphering adds no bytes and nothing follows the zip.
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("content"));
        zip.write(xml.toString().getBytes("utf-8"));
        zip.close();
        assertEquals(zipped.size(), wire.length);
        // ISO-8859-1 maps every byte to one character, so this search is byte by byte; the uuid is
        // absent because the body is ciphered.
        assertFalse(new String(wire, "ISO-8859-1").contains("news-type-1"));
        // PK are the first two bytes of a zip local header; their absence shows the header is
        // ciphered too.
        assertFalse(wire[0] == 'P' && wire[1] == 'K');
        // The lastmodifytime read back from the echoed response is expected to become the base
        // modify time.
        assertEquals(1400000000L, UserInfo.getInstance().getBaseModifyTime(false));
        Cursor c = FrameManager.getInstance().getDatabase().rawQuery(
                "select name from TBL_NEWSTYPE where uuid = 'news-type-1'", null);
        assertTrue(c.moveToFirst());
        assertEquals("Tips", c.getString(0));
        c.close();
    }

    @Test
    public void aBudgetSentAsIdsRectifyIsSaved() throws Exception {
        // The static is restored in finally so other tests keep their variant.
        int sourceType = FrameManager.sourceType;
        FrameManager.sourceType = 0;	// the variant that syncs budgets
        try {
            File response = File.createTempFile("resp", ".xml");
            // An ids-rectify element carrying a budget; the test expects it to be inserted into
            // TBL_BUDGET.
            Files.write(response.toPath(), ("<wac-response result=\"0\" lastmodifytime=\"1\"><ids-rectify>"
                    + "<r>budget-1</r><ai>20240101</ai><aj>20241231</aj><ab>50000</ab></ids-rectify></wac-response>").getBytes("utf-8"));
            XmlParserTradeTask parser = new XmlParserTradeTask();
            parser.setPayload(response);
            ResultInfo r = run(parser);
            assertTrue(r.note, r.success);
            assertEquals(1, FrameManager.getInstance().getDatabase().compileStatement(
                    "select count(*) from TBL_BUDGET where uuid = 'budget-1'").simpleQueryForLong());
        } finally {
            FrameManager.sourceType = sourceType;
        }
    }

    @Test
    public void successCodesAreZeroAnd10001And159And161() throws Exception {
        // Codes and expected success flags are parallel arrays; 0, 10001, 159 and 161 succeed, and
        // close neighbours such as 160 and 10002 do not.
        int[] codes = { 0, 10001, 159, 161, 1, 160, 10002, -1 };
        boolean[] success = { true, true, true, true, false, false, false, false };
        for (int i = 0; i < codes.length; i++) {
            // A new parser and a new queue per code, so no result carries over to the next.
            XmlResponseTask parser = parserOf("<wac-response result=\"" + codes[i] + "\" note=\"n\"/>");
            ResultInfo r = run(parser);
            assertEquals("code " + codes[i], success[i], r.success);
            assertEquals(codes[i], r.code);
        }
    }

    @Test
    public void queueStopsAfterAFailureBelow10000AndGoesOnAbove() throws Exception {
        // Code 5 is below 10000: the run is expected to stop there and report the failure, so the
        // second task's note never appears.
        XmlResponseTask failed = parserOf("<wac-response result=\"5\" note=\"refused\"/>");
        XmlResponseTask next = parserOf("<wac-response result=\"0\" note=\"second\"/>");
        ResultInfo r = run(failed, next);
        assertFalse(r.success);
        assertEquals("refused", r.note);

        // Code 10002 fails but is above 10000: the queue goes on and the run reports the last
        // task's success.
        failed = parserOf("<wac-response result=\"10002\" note=\"soft\"/>");
        next = parserOf("<wac-response result=\"0\" note=\"second\"/>");
        r = run(failed, next);
        assertTrue(r.success);
        assertEquals("second", r.note);
    }

    /**
     * Supplies an empty onStart so the anonymous listeners below need only onFinish.
     */
    private abstract static class Finished implements TaskListener {
        public void onStart(BaseTask task) {
        }
    }

    @Test
    public void aTaskQueuedAndStartedDuringAFailingRunIsRunNextWhileTheRunStillStops() throws Exception {
        final ArrayList<String> seen = new ArrayList<String>();
        final CountDownLatch done = new CountDownLatch(1);
        // This listener only records results; the latch is counted down by the later task's
        // listener instead.
        final TaskManager queue = new TaskManager(new ProgressListener() {
            public void onProgress(int current, int total) {
            }

            public void onResult(ResultInfo result) {
                seen.add("result " + result.code);
            }
        });
        final XmlResponseTask later = parserOf("<wac-response result=\"0\" note=\"later\"/>");
        later.setListener(new Finished() {
            public boolean onFinish(BaseTask task, ResultInfo result) {
                seen.add("later ran");
                done.countDown();
                return true;
            }
        });
        // Code 5 stops the current run, yet its listener queues another task and starts the queue
        // while that run is finishing.
        XmlResponseTask failed = parserOf("<wac-response result=\"5\" note=\"refused\"/>");
        // As the thumbnail loader does: the failed task's listener queues the next one and starts.
        failed.setListener(new Finished() {
            public boolean onFinish(BaseTask task, ResultInfo result) {
                queue.addTask(later);
                // The value of start is passed back as onFinish's result.
                return queue.start();
            }
        });
        // Queued behind the failure, so the stopped run is expected to skip it.
        XmlResponseTask chained = parserOf("<wac-response result=\"0\" note=\"chained\"/>");
        chained.setListener(new Finished() {
            public boolean onFinish(BaseTask task, ResultInfo result) {
                seen.add("chained ran");
                return true;
            }
        });
        queue.addTask(failed);
        queue.addTask(chained);
        queue.start();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The failed run's result is reported before the late-queued task runs, and the skipped
        // task never ran.
        assertEquals("result 5", seen.get(0));
        assertFalse(seen.contains("chained ran"));
    }

    @Test
    public void anEmptyStartLeavesTheQueueFreeForTheNextRun() throws Exception {
        // Two results are awaited: the test expects the empty start to report one as well as the
        // real run.
        final CountDownLatch done = new CountDownLatch(2);
        TaskManager queue = new TaskManager(new ProgressListener() {
            public void onProgress(int current, int total) {
            }

            public void onResult(ResultInfo result) {
                done.countDown();
            }
        });
        // Starting with nothing queued returns false and must leave the queue not running, so the
        // next start can proceed.
        assertFalse(queue.start());
        assertFalse(queue.isRunning());
        queue.addTask(parserOf("<wac-response result=\"0\" note=\"n\"/>"));
        assertTrue(queue.start());
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
