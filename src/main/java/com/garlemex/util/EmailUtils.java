/*
 * Two separate helpers: a regular-expression check of address form, and a sender that builds a
 * text-and-HTML alternative message for JavaMail's Transport. Send failures are logged and
 * returned as false instead of thrown.
 */
package com.garlemex.util;

import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Validates addresses and sends mail over SMTP.
 */
public class EmailUtils {

    static Logger log = Logger.getLogger(EmailUtils.class);

    private static final Pattern ADDRESS_PATTERN =
        Pattern.compile("[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

    public static boolean isValidAddress(String address) {
        return address != null && ADDRESS_PATTERN.matcher(address.trim()).matches();
    }

    /**
     * Sends a text and HTML (multipart/alternative) message through the SMTP server at mailhost,
     * given as host or host:port. cc is a comma separated list, empty for none.
     *
     * @return false when the message could not be sent
     */
    public static boolean sendEmail(String from, String to, String subject, StringBuffer textBody,
        StringBuffer htmlBody, String mailhost, String cc) {
        Properties props = new Properties();
        // Splits at the first colon only: "smtp.host:2525" gives host and port, and a plain host
        // leaves the port to JavaMail's default.
        String[] hostPort = mailhost.split(":", 2);
        props.put("mail.smtp.host", hostPort[0]);
        if (hostPort.length > 1) props.put("mail.smtp.port", hostPort[1]);
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            // A blank cc is skipped, so no empty CC header is set.
            if (!Utils.isEmpty(cc)) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            message.setSubject(subject);

            // In multipart/alternative the parts run from plainest to richest, so the text part
            // must be added before the HTML one.
            MimeMultipart body = new MimeMultipart("alternative");
            MimeBodyPart text = new MimeBodyPart();
            text.setText(textBody.toString(), "UTF-8");
            body.addBodyPart(text);
            MimeBodyPart html = new MimeBodyPart();
            html.setContent(htmlBody.toString(), "text/html; charset=UTF-8");
            body.addBodyPart(html);
            message.setContent(body);

            Transport.send(message);
            return true;
        } catch (MessagingException me) {
            log.debug("", me);
            return false;
        }
    }
}
