package adobe.jdbc.sqlserver.tds;

import adobe.jdbc.sqlserver.TdsPacketReader;
import adobe.jdbc.sqlserver.TdsPacketWriter;

/**
 * The reader and writer of a channel seen as one session; transaction is the channel whose
 * transaction state the session shares.
 */
public class TdsSession {
    private static String footprint = "$Revision: #1 $";

    public TdsChannel transaction;

    public TdsPacketReader reader;

    public TdsPacketWriter writer;

    public TdsSession(TdsChannel channel, TdsPacketReader reader, TdsPacketWriter writer) {
        this.transaction = channel;
        this.reader = reader;
        this.writer = writer;
    }
}
