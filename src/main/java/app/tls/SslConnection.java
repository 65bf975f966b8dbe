package app.tls;

/**
 * The connection of the TLS signalling and media transports: a RecordSocket whose writes the
 * manager frames itself (write2) and whose records the receivers read.
 */
public class SslConnection extends RecordSocket {
}
