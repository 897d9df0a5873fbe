/*
 * Mutable bean that carries a question, a user value and the earlier conversation entries
 * together.
 */
package ec.tws2.back.lhia.coop.data;

import java.util.ArrayList;
import java.util.List;

public class ClienteConsumo {
    String question;
    /**
     * Starts as an empty list, so the getter returns null only after the setter is given null; the
     * setter keeps the caller's list itself.
     */
    List<Conversacion> lstConversation=new ArrayList<Conversacion>();
    String user;
    public String getQuestion() {
        return question;
    }
    public void setQuestion(String question) {
        this.question = question;
    }
    public List<Conversacion> getLstConversation() {
        return lstConversation;
    }
    public void setLstConversation(List<Conversacion> lstConversation) {
        this.lstConversation = lstConversation;
    }
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    
}
