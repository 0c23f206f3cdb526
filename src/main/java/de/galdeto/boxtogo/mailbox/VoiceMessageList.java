/*
 * Turns a message-list XML response into VoiceMessage objects, each tagged with the box it came
 * from, and answers lookups by called number and by date.
 */
package de.galdeto.boxtogo.mailbox;

import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceMessageList extends ArrayList<VoiceMessage> {

    public VoiceMessageList() {
        // do nothing
    }

    public VoiceMessageList(int boxId, String xml) {
        // The lazy group with DOTALL matches each Message block on its own, even across line
        // breaks. A greedy group would take everything from the first opening tag to the last
        // closing tag as one message.
        Matcher matcher = Pattern.compile("<Message>(.*?)</Message>", Pattern.DOTALL).matcher(xml);

        while (matcher.find()) {
            VoiceMessage voiceMessage = new VoiceMessage(matcher.group(1));
            voiceMessage.setBoxId(boxId);
            this.add(voiceMessage);
        }
    }

    public VoiceMessageList(VoiceMessage voiceMessage) {
        add(voiceMessage);
    }

    /**
     * Collects distinct non-empty called values in first-seen order: A, B, A, empty gives [A, B].
     */
    public List<String> getCalledList() {
        List<String> list = new ArrayList<>();
        for (VoiceMessage voiceMessage : this) {
            String called = voiceMessage.getCalled();
            if (Tools.isNotEmpty(called) && !list.contains(called)) {
                list.add(called);
            }
        }
        return list;
    }

    /**
     * Needs an exact match in milliseconds and returns the first hit. Dates are kept only to the
     * minute, so for two messages in the same minute only the earlier one in the list is found.
     */
    public VoiceMessage findByDateTime(long dateTime) {
        for (VoiceMessage voiceMessage : this) {
            if (dateTime == voiceMessage.getDateTime()) {
                return voiceMessage;
            }
        }
        return null;
    }

}
