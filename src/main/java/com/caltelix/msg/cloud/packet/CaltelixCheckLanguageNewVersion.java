package com.caltelix.msg.cloud.packet;

import com.caltelix.msg.phone.ClientInfo;

import org.jivesoftware.smack.packet.IQ;

/**
 * Language pack version check query sending the current language from the ClientInfo singleton;
 * CaltelixLangNewVersionProvider reads the reply.
 */
public class CaltelixCheckLanguageNewVersion extends IQ {

    public CaltelixCheckLanguageNewVersion() {
        super();
    }

    /**
     * Built at each send, so the query asks about whatever language ClientInfo holds at that
     * moment; the query carries nothing else.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        // The language item is a plugin element naming the language and its build id.
        sb.append("<query xmlns=\"com:caltelix:lang:version\">")
                .append("<language>")
                .append(ClientInfo.getInstance().getLanguage())
                .append("</language>")
                .append("</query>");
        return sb.toString();
    }

}
