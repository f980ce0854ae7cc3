/*
 * Measures latency, download and upload against an HTTP test service, in that fixed order, and
 * reports each result and status message as a field/value pair through Listener. run() arms a
 * 45-second daemon watchdog that calls cancel(). cancel() may come from any thread: it sets a flag
 * and disconnects whatever connection is held in current. Every read and write loop calls check(),
 * which turns the flag or a thread interruption into an IOException that ends the whole
 * measurement. The flag is never cleared, so a cancelled instance fails every later run.
 */
package com.zenvobex.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class HorizonConnectionProbe {
    public interface Listener {
        void update(String field, String value);
    }

    private final String base;
    private volatile boolean cancelled;
    private volatile HttpURLConnection current;

    public HorizonConnectionProbe() {
        this("https://speed.cloudflare.com");
    }

    public HorizonConnectionProbe(String base) {
        this.base = base;
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = current;
        if (connection != null) connection.disconnect();
    }

    private void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("Teste cancelado");
        }
    }

    /**
     * Nothing is sent here. current is set before the caller connects so cancel() can abort the
     * request, and caching is disabled and identity encoding requested so byte counts match the
     * payload actually transferred.
     */
    private HttpURLConnection open(String path) throws IOException {
        check();
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path)
                .openConnection();
        current = connection;
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(4000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "ZenvoBex-ConnectionTest/1.0");
        return connection;
    }

    private static String number(double value) {
        // Formats with one decimal and a comma separator, so 16.04 becomes "16,0".
        return String.format(new Locale("pt", "BR"), "%.1f", value);
    }

    public void run(Listener listener) throws IOException {
        Timer watchdog = new Timer(true);
        watchdog.schedule(new TimerTask() {
            @Override public void run() { cancel(); }
        }, 45000);
        try {
            measure(listener);
        } finally {
            watchdog.cancel();
            HttpURLConnection connection = current;
            if (connection != null) connection.disconnect();
            current = null;
        }
    }

    private void measure(Listener listener) throws IOException {
        listener.update("status", "Medindo latência…");
        ArrayList<Double> samples = new ArrayList<>();
        for (int index = 0; index < 6; ++index) {
            // The nanoTime query value makes each URL distinct. The clock starts before
            // getResponseCode(), so each sample includes connecting and reading the empty body.
            HttpURLConnection connection = open("/__down?bytes=0&rfc=" + System.nanoTime());
            try {
                long start = System.nanoTime();
                if (connection.getResponseCode() != 200) {
                    throw new IOException("Serviço de teste indisponível");
                }
                InputStream input = connection.getInputStream();
                while (input.read() != -1) check();
                input.close();
                // The first request warms up the connection and is not sampled.
                if (index > 0) samples.add((System.nanoTime() - start) / 1000000.0);
            } finally {
                connection.disconnect();
                current = null;
            }
        }
        // Five samples remain after the warm-up request. Index 5 / 2 = 2 is their median, and
        // variation is the spread between the fastest and slowest.
        Collections.sort(samples);
        listener.update("ping", Math.round(samples.get(samples.size() / 2)) + " ms");
        listener.update("variation", Math.round(samples.get(samples.size() - 1) -
                samples.get(0)) + " ms");

        check();
        listener.update("status", "Medindo download…");
        byte[] buffer = new byte[32768];
        long downloaded = 0;
        long start = System.nanoTime();
        for (int index = 0; index < 6; ++index) {
            // No new 4,000,000-byte request starts after 6 seconds, and the read loop also breaks
            // mid-body at that limit. A request that returns no bytes counts as a failure.
            if (index > 0 && System.nanoTime() - start >= 6000000000L) break;
            HttpURLConnection connection = open("/__down?bytes=4000000&rfc=" + System.nanoTime());
            try {
                if (connection.getResponseCode() != 200) {
                    throw new IOException("Falha ao medir download");
                }
                InputStream input = connection.getInputStream();
                long round = 0;
                try {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        check();
                        downloaded += read;
                        round += read;
                        if (System.nanoTime() - start >= 6000000000L) break;
                    }
                } finally {
                    input.close();
                }
                if (round == 0) throw new IOException("O teste não recebeu dados");
            } finally {
                connection.disconnect();
                current = null;
            }
        }
        check();
        // Bytes times 8000 over nanoseconds gives bits per microsecond, which is Mbps: 4,000,000
        // bytes in 2,000,000,000 ns gives 16.0.
        listener.update("download", number(downloaded * 8000.0 /
                (System.nanoTime() - start)) + " Mbps");

        listener.update("status", "Medindo upload…");
        long uploaded = 0;
        start = System.nanoTime();
        for (int index = 0; index < 4; ++index) {
            if (index > 0 && System.nanoTime() - start >= 6000000000L) break;
            HttpURLConnection connection = open("/__up?rfc=" + System.nanoTime());
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The length is declared up front so the 2,000,000 bytes stream out in 32768-byte
                // chunks instead of being buffered whole.
                connection.setFixedLengthStreamingMode(2000000);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream output = connection.getOutputStream();
                try {
                    for (int remaining = 2000000; remaining > 0;) {
                        check();
                        int chunk = Math.min(buffer.length, remaining);
                        output.write(buffer, 0, chunk);
                        remaining -= chunk;
                    }
                    output.flush();
                } finally {
                    output.close();
                }
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("Falha ao medir upload");
                }
                InputStream input = connection.getInputStream();
                while (input.read(buffer) != -1) check();
                input.close();
            } finally {
                connection.disconnect();
                current = null;
            }
            // Only bodies that were fully sent and accepted are counted. The 6-second limit is
            // checked only between requests, so one slow upload can run past it.
            uploaded += 2000000L;
        }
        check();
        listener.update("upload", number(uploaded * 8000.0 /
                (System.nanoTime() - start)) + " Mbps");
        listener.update("status", "Teste concluído. Resultados aproximados desta conexão.");
    }
}
