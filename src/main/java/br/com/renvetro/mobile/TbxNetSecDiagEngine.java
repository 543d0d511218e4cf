/*
 * Network diagnostics behind the three "Rede" buttons, each returning a short report:
 * "tls-audit" (handshake, certificate, trust and HTTPS pulse of host[:port]), "dns-bench" (an A
 * query over UDP to each configured resolver) and "lan-scan" (short TCP connects across the /24
 * of an IPv4 address). Failures come back as readable lines, never as exceptions.
 */
package br.com.renvetro.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TbxNetSecDiagEngine {

    /** Preference (in tbx_cloud_mobile_prefs) holding the resolvers as comma-separated host[:port]. */
    public static final String PREF_DNS_RESOLVERS = "dns_bench_resolvers";
    public static final String DEFAULT_DNS_RESOLVERS = "8.8.8.8,1.1.1.1,9.9.9.9,208.67.222.222";
    private static final int[] SCAN_PORTS = {22, 80, 443, 445, 3389, 8080};

    public static String runHyperCoreGoEngine(Context ctx, String mode, String host) {
        if (host == null || host.trim().isEmpty()) {
            return "Informe um dominio ou host:porta para o diagnostico.";
        }
        host = host.trim();
        if ("tls-audit".equals(mode)) return tlsAudit(host);
        if ("dns-bench".equals(mode)) {
            String resolvers = ctx.getSharedPreferences(TbxHttpClient.PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(PREF_DNS_RESOLVERS, DEFAULT_DNS_RESOLVERS);
            return dnsBench(splitHostPort(host, 0)[0], resolvers);
        }
        if ("lan-scan".equals(mode)) return lanScan(host);
        return "Modo de diagnostico desconhecido: " + mode;
    }

    /** "host:port" or "host"; the port is defaultPort when absent. */
    private static String[] splitHostPort(String target, int defaultPort) {
        int colon = target.lastIndexOf(':');
        if (colon > 0 && target.indexOf(':') == colon) {
            return new String[]{target.substring(0, colon), target.substring(colon + 1)};
        }
        return new String[]{target, String.valueOf(defaultPort)};
    }

    static String tlsAudit(String target) {
        String[] hp = splitHostPort(target, 443);
        String host = hp[0];
        int port;
        try {
            port = Integer.parseInt(hp[1]);
        } catch (NumberFormatException e) {
            return "Falha: porta invalida em " + target;
        }
        StringBuilder out = new StringBuilder("Auditoria TLS " + host + ":" + port + "\n");
        try {
            // Accept any chain here so the certificate can be read even when it is not trusted;
            // the platform's own verdict comes from the HTTPS pulse below.
            SSLContext readAll = SSLContext.getInstance("TLS");
            readAll.init(null, new TrustManager[]{new AcceptAllTrustManager()}, new SecureRandom());
            try (Socket raw = new Socket()) {
                raw.connect(new InetSocketAddress(host, port), 5000);
                raw.setSoTimeout(5000);
                SSLSocket ssl = (SSLSocket) readAll.getSocketFactory().createSocket(raw, host, port, true);
                ssl.startHandshake();
                SSLSession session = ssl.getSession();
                out.append("Protocolo: ").append(session.getProtocol()).append(" • Cifra: ").append(session.getCipherSuite()).append('\n');
                X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
                long daysLeft = TimeUnit.MILLISECONDS.toDays(cert.getNotAfter().getTime() - System.currentTimeMillis());
                out.append("Sujeito: ").append(cert.getSubjectX500Principal().getName()).append('\n');
                out.append("Emissor: ").append(cert.getIssuerX500Principal().getName()).append('\n');
                out.append("Validade: ").append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cert.getNotAfter()))
                        .append(" (").append(daysLeft).append(" dias restantes)\n");
                ssl.close();
            }
        } catch (Exception e) {
            return out.append(failureLine(e, host, port)).toString();
        }

        long start = System.currentTimeMillis();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("https://" + host + ":" + port + "/").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            conn.disconnect();
            out.append("Cadeia: confiavel pela plataforma\n");
            out.append("Pulso HTTPS: HTTP ").append(code).append(" em ").append(System.currentTimeMillis() - start).append(" ms");
        } catch (SSLException e) {
            out.append("Cadeia: NAO confiavel pela plataforma (").append(e.getMessage()).append(")\n");
            out.append("Pulso HTTPS: recusado pela validacao TLS");
        } catch (Exception e) {
            out.append("Pulso HTTPS: ").append(failureLine(e, host, port));
        }
        return out.toString();
    }

    private static String failureLine(Exception e, String host, int port) {
        if (e instanceof UnknownHostException) return "Falha: host desconhecido (" + host + ")";
        if (e instanceof ConnectException) return "Falha: conexao recusada em " + host + ":" + port;
        if (e instanceof SocketTimeoutException) return "Falha: tempo esgotado ao conectar em " + host + ":" + port;
        return "Falha: " + e.getClass().getSimpleName() + " - " + e.getMessage();
    }

    static final class AcceptAllTrustManager implements X509TrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    static String dnsBench(String name, String resolverList) {
        StringBuilder out = new StringBuilder("Benchmark DNS (registro A de " + name + ")\n");
        String fastest = null;
        long bestMs = Long.MAX_VALUE;
        for (String entry : resolverList.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            String[] hp = splitHostPort(entry, 53);
            long start = System.currentTimeMillis();
            String answer;
            try {
                answer = queryA(hp[0], Integer.parseInt(hp[1]), name);
            } catch (SocketTimeoutException e) {
                out.append(entry).append(" -> timeout\n");
                continue;
            } catch (Exception e) {
                out.append(entry).append(" -> falha (").append(e.getMessage()).append(")\n");
                continue;
            }
            long ms = System.currentTimeMillis() - start;
            out.append(entry).append(" -> ").append(answer).append(" em ").append(ms).append(" ms\n");
            if (ms < bestMs) {
                bestMs = ms;
                fastest = entry;
            }
        }
        out.append(fastest != null ? "Mais rapido: " + fastest + " (" + bestMs + " ms)" : "Nenhum resolvedor respondeu.");
        return out.toString();
    }

    /** One A query over UDP (RFC 1035); returns the first IPv4 answer, or the reason there is none. */
    private static String queryA(String resolver, int port, String name) throws Exception {
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        int id = new SecureRandom().nextInt(0x10000);
        q.write(id >> 8); q.write(id); q.write(0x01); q.write(0x00); // standard query, recursion desired
        q.write(0); q.write(1); q.write(0); q.write(0); q.write(0); q.write(0); q.write(0); q.write(0);
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] b = label.getBytes("US-ASCII");
            q.write(b.length);
            q.write(b, 0, b.length);
        }
        q.write(0);
        q.write(0); q.write(1); q.write(0); q.write(1); // QTYPE A, QCLASS IN
        byte[] query = q.toByteArray();

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2500);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(resolver), port));
            byte[] buf = new byte[1500];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            socket.receive(resp);
            int len = resp.getLength();
            if (len < 12 || (((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF)) != id) return "resposta invalida";
            int rcode = buf[3] & 0x0F;
            int answers = ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
            if (rcode != 0) return "sem resposta A (rcode " + rcode + ")";
            int pos = skipName(buf, 12) + 4;
            for (int i = 0; i < answers && pos + 10 <= len; i++) {
                pos = skipName(buf, pos);
                int type = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
                int rdLen = ((buf[pos + 8] & 0xFF) << 8) | (buf[pos + 9] & 0xFF);
                pos += 10;
                if (type == 1 && rdLen == 4 && pos + 4 <= len) {
                    return (buf[pos] & 0xFF) + "." + (buf[pos + 1] & 0xFF) + "." + (buf[pos + 2] & 0xFF) + "." + (buf[pos + 3] & 0xFF);
                }
                pos += rdLen;
            }
            return "sem resposta A";
        }
    }

    private static int skipName(byte[] buf, int pos) {
        while (pos < buf.length) {
            int l = buf[pos] & 0xFF;
            if (l == 0) return pos + 1;
            if ((l & 0xC0) == 0xC0) return pos + 2; // compression pointer
            pos += l + 1;
        }
        return pos;
    }

    static String lanScan(String ipv4) {
        String[] parts = ipv4.split("\\.");
        if (parts.length != 4) return "Endereco IPv4 invalido para varredura: " + ipv4;
        final String prefix = parts[0] + "." + parts[1] + "." + parts[2] + ".";
        final Map<Integer, Set<Integer>> found = new ConcurrentSkipListMap<>();
        ExecutorService pool = Executors.newFixedThreadPool(48);
        for (int h = 1; h <= 254; h++) {
            for (int port : SCAN_PORTS) {
                pool.execute(new ProbeTask(prefix, h, port, found));
            }
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(20, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
        }
        StringBuilder out = new StringBuilder("Varredura " + prefix + "0/24 (portas 22, 80, 443, 445, 3389, 8080)\n");
        for (Map.Entry<Integer, Set<Integer>> e : found.entrySet()) {
            out.append(prefix).append(e.getKey()).append(" portas ").append(e.getValue()).append('\n');
        }
        out.append("Hosts ativos: ").append(found.size());
        return out.toString();
    }

    static final class ProbeTask implements Runnable {
        private final String prefix;
        private final int hostPart, port;
        private final Map<Integer, Set<Integer>> found;
        ProbeTask(String p, int h, int port, Map<Integer, Set<Integer>> f) { prefix=p; hostPart=h; this.port=port; found=f; }
        @Override
        public void run() {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(prefix + hostPart, port), 300);
                found.computeIfAbsent(hostPart, k -> new ConcurrentSkipListSet<>()).add(port);
            } catch (Exception ignored) {}
        }
    }
}
