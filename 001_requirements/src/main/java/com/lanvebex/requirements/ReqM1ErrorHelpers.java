package com.lanvebex.requirements;

import com.lanvebex.plm.config.expression.exception.CfgException;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import matrix.db.ClientTask;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Error handling functions around the various kind of errors that can occur during REQModeler processing
 */
public class ReqM1ErrorHelpers {
    private static final XLogger _logger = XLoggerFactory.getXLogger("REQModeler");

    /**
     * Reads the pending client task messages, then always clears the tasks in the finally block,
     * so each message is returned once and tasks are dropped even if reading fails.
     */
    public  static List<String> getClientTaskMessages(Context context) {
        Objects.requireNonNull(context);
        List<String> messages = new ArrayList<>();
        try {
            // A failed refresh is only logged; the tasks already held by the context are still
            // read.
            try {
                // refresh the client tasks before reading them
                context.updateClientTasks();
            } catch (MatrixException e){
                _logger.error("ReqM1ErrorHelpers - getClientTaskMessages - Update client tasks failed : {}", e);
            }
            for (ClientTask ct : context.getClientTasks()) {
                String m = getMessage(ct);
                // Null or empty messages are skipped.
                if (ReqCodeHelpers.nonNullAndNonEmpty(m)) {
                    messages.add(m);
                }
            }
        } finally {
            context.clearClientTasks();
        }
        return messages;
    }

    /**
     * Only CfgException instances produce a notice; other exception types are ignored.
     */
    public static void addClientTaskMessages(Context context, Exception ex) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(ex);
        toMqlNotice(context, ex);
    }

    /**
     * Returns a user-friendly client task message
     * @param ct    the client task
     * @return      the message
     */
    private static String getMessage(ClientTask ct) {
        Objects.requireNonNull(ct);
        String result = getBLMessage(ct);
        // Falls back to the raw task data when no structured message could be extracted.
        if (null == result) {
            result = ct.getTaskData();
        }
        return result;
    }

    /**
     * Returns user-friendly client task message for the specific case of FSMP based messages:
     * the task data holds a JSON object after the #FSMP# marker; when its type is UXMessage,
     * the message is read from its data object.
     * @param ct  The client task
     * @return    The message or null
     */
    private static String getBLMessage(ClientTask ct) {
        Objects.requireNonNull(ct);
        String result = null;
        try {
            String taskData = ct.getTaskData();
            // The JSON payload is everything after the first marker occurrence; any parse error,
            // missing type or non-string field is caught below and yields null.
            if (taskData.contains(BL_FSMP)) {
                String cleanedAlertMessage = taskData.substring(taskData.indexOf(BL_FSMP) + BL_FSMP.length());
                JsonObject cleanedJsonObject = asJsonObject(cleanedAlertMessage);
                // Only objects whose type is UXMessage carry a user message; other types give null
                // so the raw task data is used.
                if (BL_UXMESSAGE.equals(cleanedJsonObject.getString(BL_TYPE))) {
                    JsonObject messageData = cleanedJsonObject.getJsonObject(BL_DATA);
                    if (Objects.nonNull(messageData)) {
                        result = messageData.getString(BL_MESSAGE);
                    }
                }
            }
        } catch (Exception ex) {
            _logger.error("ReqM1ErrorHelpers - getClientTaskMessages - Retrieving BL messages failed : {}", ex);
        }
        return result;
    }

    /**
     * Convert the input string to JsonObjects
     * @param message   string containing JSON
     * @return          JsonObject
     */
    private static JsonObject asJsonObject(String message) {
        Objects.requireNonNull(message);
        return Json.createReader(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8))).readObject();
    }

    /**
     * Transform input exception to Mql notice according to the class of the given exception
     * @param context
     * @param ex
     */
    private static void toMqlNotice(Context context, Exception ex) {
        if(ex instanceof CfgException) {
            ((CfgException) ex).toMqlNotice(context);
        }
    }

    private static final String BL_FSMP = "#FSMP#";
    private static final String BL_TYPE = "type";
    private static final String BL_UXMESSAGE = "UXMessage";
    private static final String BL_DATA = "data";
    private static final String BL_MESSAGE = "message";
}
