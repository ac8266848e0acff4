/*
 * Queues timestamped log messages in memory and writes them as rows into an updateLog table
 * through a pooled connection of a ChemicalDatabase. addMessageToBuffer only queues, sendLogs
 * drains the whole queue in one pooled call, and addMessageAndSend does both. Messages whose
 * insert fails stay queued and are written by the next send.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.fingerid.connection_pooling.PoolFunction;
import de.cydaria.bioinf.ChemistryBase.utils.PooledConnection;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogToDatabase {

    private final Logger LOG = LoggerFactory.getLogger(LogToDatabase.class);

    /**
     * A thread-safe queue, so messages can be added while a send drains it; a send keeps writing
     * until it finds the queue empty, which includes messages added during that send.
     */
    private final Queue<Message> logMessageBuffer = new LinkedBlockingQueue<>();

    private final ChemicalDatabase chemicalDatabase;

    private final SendMessagesFunction sendMessagesFunction;

    public LogToDatabase(ChemicalDatabase chemicalDatabase) {
        this.chemicalDatabase = chemicalDatabase;
        this.sendMessagesFunction = new SendMessagesFunction();
    }

    public void addMessageToBuffer(String description) {
        Timestamp timestamp = new Timestamp((new Date()).getTime());
        logMessageBuffer.add(new Message(timestamp, description));
    }

    public boolean addMessageAndSend(String description) {
        addMessageToBuffer(description);
        return sendLogs();
    }

    /**
     * When the database reports no connection, refresh runs before useConnection. IO, SQL and
     * interrupt exceptions are only logged, and true is returned on every path, including after a
     * logged exception.
     */
    public boolean sendLogs() {
        try {
            LOG.info("insert messages into update log.");
            if (!chemicalDatabase.hasConnection(10)) {
                LOG.info("no connection. refresh");
                chemicalDatabase.refresh();
            }
            chemicalDatabase.useConnection(sendMessagesFunction);
        } catch (IOException e) {
            LOG.error(e.getMessage());
        } catch (SQLException e) {
            LOG.error(e.getMessage());
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
        }
        return true;
    }

    private class SendMessagesFunction implements PoolFunction<Connection, Object> {
        @Override
        public Object apply(PooledConnection<Connection> pooledConnection) throws SQLException {
            Connection connection = pooledConnection.connection;
            final String query = "INSERT INTO updateLog (timestamp, description) values (?, ?)";
            try (final PreparedStatement stmnt = connection.prepareStatement(query)) {
                // The message is peeked before execute and removed only after execute returns. If
                // execute throws, the message stays at the head and the SQLException ends the
                // loop, so that row is tried again on the next send.
                while (!logMessageBuffer.isEmpty()) {
                    Message log = logMessageBuffer.peek();
                    stmnt.setTimestamp(1, log.timestamp);
                    stmnt.setString(2, log.message);
                    stmnt.execute();
                    logMessageBuffer.remove();
                }
            }
            return null;
        }
    }

    private class Message {
        private final Timestamp timestamp;
        private final String message;

        public Message(Timestamp timestamp, String message) {
            this.timestamp = timestamp;
            this.message = message;
            // Logging happens at creation, so each buffered message also reaches the application
            // log even if its database insert never succeeds.
            LOG.info("Created message at " + timestamp.toString() + ": " + message);
        }
    }
}
