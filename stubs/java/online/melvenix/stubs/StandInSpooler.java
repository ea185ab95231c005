/*
 * STAND-IN for the job spooler of a Star printer (no real printer can be had in tests): a Responder for StandInPrinter,
 * written from the library's own command builder and parsers (internal/command/SpoolJobCommands,
 * internal/commandparser/SpoolJobStartCommand, SingleSpoolJobStatusParser and SpoolJobStatusParser). It keeps every job
 * it was given, with the host details (JSON) the library sent, and works out each job's state from the printer's
 * status.
 *
 * Requests: ESC GS ')' ' ' (1B 1D 29 20), 4-byte little-endian length of what follows, then
 *   30 retry timeout(2) jsonLength(2) json data   spool a job: reply body 30 id(2) result state; result 00 and state 00
 *                                                 when taken, result 01 and state 03 when the spooler is disabled
 *   31 id(2)                                      one job's status: body 31 id(2) 00 state elapsed(4) interface retry
 *                                                 timeout(2) jsonLength(2) json; 31 id(2) 01 for an unknown id,
 *                                                 31 id(2) 02 when disabled
 *   32 count(2)                                   the newest count jobs, oldest first: body 32 n(2) 00 and per job
 *                                                 id(2) state elapsed(4) interface retry timeout(2) jsonLength(2)
 *                                                 json; 32 00 00 01 when disabled
 * Numbers are little-endian. A job prints when the printer has no error (state 6, print succeeded); otherwise it waits
 * (state 5, waiting for the printer) until a status request finds the error gone. Elapsed time is in seconds since the
 * job was taken; the interface is 04 (LAN) or 03 (Bluetooth), the connection the job came on. Replies are wrapped as
 * StandInStarConfiguration.reply does. Usage: printer.addResponder(new StandInSpooler()).
 */
package online.melvenix.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StandInSpooler implements StandInPrinter.Responder {
    private static final int SPOOL = 0x20;
    private static final int SUCCEEDED = 6, WAITING_PRINTER_READY = 5;

    private static final class Job {
        int id, state, receivedInterface;
        boolean retry;
        int timeout;
        byte[] hostDetails, data;
        long takenAt;
    }

    private final List<Job> jobs = new ArrayList<>();
    private int lastId;
    private boolean enabled = true;

    public synchronized StandInSpooler setEnabled(boolean value) {
        enabled = value;
        return this;
    }

    /** The data of each job taken, in order. */
    public synchronized List<byte[]> printed() {
        List<byte[]> r = new ArrayList<>();
        for (Job j : jobs) {
            r.add(j.data.clone());
        }
        return r;
    }

    @Override
    public synchronized int tryHandle(byte[] buf, int off, int len, StandInPrinter.Output out) {
        int used = StandInStarConfiguration.commandLength(buf, off, len, SPOOL);
        if (used <= 8) {
            return Math.min(used, 0);
        }
        byte[] body = Arrays.copyOfRange(buf, off + 8, off + used);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(body[0]);
        if (body[0] == 0x30 && body.length >= 6) {
            int jsonLength = u16(body, 4);
            Job job = new Job();
            job.retry = body[1] == 0x01;
            job.timeout = u16(body, 2);
            job.hostDetails = Arrays.copyOfRange(body, 6, Math.min(body.length, 6 + jsonLength));
            job.data = Arrays.copyOfRange(body, Math.min(body.length, 6 + jsonLength), body.length);
            job.receivedInterface = out.isBluetooth() ? 3 : 4;
            job.takenAt = System.currentTimeMillis();
            if (enabled) {
                lastId = lastId % 0xFFFF + 1;
                job.id = lastId;
                job.state = WAITING_PRINTER_READY;
                advance(job, out);
                jobs.add(job);
            }
            r.writeBytes(StandInStarConfiguration.le(job.id, 2));
            r.writeBytes(enabled ? new byte[] {0x00, 0x00} : new byte[] {0x01, 0x03});
        } else if (body[0] == 0x31 && body.length >= 3) {
            r.write(body[1]);
            r.write(body[2]);
            Job job = find(u16(body, 1));
            if (!enabled || job == null) {
                r.write(enabled ? 0x01 : 0x02);
            } else {
                r.write(0x00);
                r.writeBytes(describe(job, out).toByteArray());
            }
        } else if (body[0] == 0x32 && body.length >= 3) {
            List<Job> newest = jobs.subList(Math.max(0, jobs.size() - u16(body, 1)), jobs.size());
            r.writeBytes(StandInStarConfiguration.le(enabled ? newest.size() : 0, 2));
            r.write(enabled ? 0x00 : 0x01);
            for (Job job : enabled ? newest : List.<Job>of()) {
                r.writeBytes(StandInStarConfiguration.le(job.id, 2));
                r.writeBytes(describe(job, out).toByteArray());
            }
        } else {
            return 0;
        }
        StandInStarConfiguration.reply(out, SPOOL, r.toByteArray());
        return used;
    }

    private Job find(int id) {
        for (Job j : jobs) {
            if (j.id == id) {
                return j;
            }
        }
        return null;
    }

    /** state elapsed(4) interface retry timeout(2) jsonLength(2) json, the state brought up to date first. */
    private ByteArrayOutputStream describe(Job job, StandInPrinter.Output out) {
        advance(job, out);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(job.state);
        b.writeBytes(StandInStarConfiguration.le((System.currentTimeMillis() - job.takenAt) / 1000, 4));
        b.write(job.receivedInterface);
        b.write(job.retry ? 1 : 0);
        b.writeBytes(StandInStarConfiguration.le(job.timeout, 2));
        b.writeBytes(StandInStarConfiguration.le(job.hostDetails.length, 2));
        b.writeBytes(job.hostDetails);
        return b;
    }

    /** A waiting job prints once the printer reports no error. */
    private static void advance(Job job, StandInPrinter.Output out) {
        if (job.state == WAITING_PRINTER_READY && (out.printer().statusReply()[2] & 0x08) == 0) {
            // The job counts as printed as soon as the error bit is clear, but nothing is printed:
            // its data stays only in printed(). A real spooler prints the job data.
            job.state = SUCCEEDED;
        }
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }
}
