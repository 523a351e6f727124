/*
 * Handles a service reply as soon as it is constructed, choosing between a full dialog and a short
 * confirmation and updating saved data through SavePrescription. A fault shows the fault dialog
 * and saves the reply. A warning first applies the create, cancel or change update, then shows the
 * warning dialog and saves. A fault-free and warning-free create, cancel or change reply updates
 * the data and shows a short message. Any other clean reply is saved and the process exits.
 */
package connector;

public class Reply {

    XMLMessage message;
    
    /**
     * All handling happens in this constructor; the class has no other public method.
     */
    public Reply (XMLMessage zprava) {
        message = zprava;
        print();
    }
    
    private void print () {
        if (fullReply()) {
            if (message.getFault()) {   
                FullReplyDialog.printSUKLFault(message.getRootElement(), message.getMessage(), message.getFaultNumber(), message.getFaultDescription());
                SavePrescription.ulozOdpovedSuklu(message);
            } else if (message.getWarning()) {
                // With a warning the data update still happens before the warning dialog, using
                // the same mapping as the short path: create and change save, cancel deletes.
                if (isZalozeni()) {
                    SavePrescription.ulozUdaje(message);
                } else if (isZruseni()) {  
                    SavePrescription.vymazUdaje(message);
                } else if (isZmena()) {
                    SavePrescription.ulozUdaje(message);
                }
                FullReplyDialog.printSUKLWarn(message.getRootElement(), message.getMessage(), message.getFaultNumber(), message.getFaultDescription());
                SavePrescription.ulozOdpovedSuklu(message);
            } else {
                SavePrescription.ulozOdpovedSuklu(message);
                // A clean reply of an unrecognised kind ends the JVM right after saving, without a
                // dialog.
                System.exit(0);
            }
        } else {
            if (isZalozeni()) {
                SavePrescription.ulozUdaje(message);
                ShortReplyDialog.printShortReply("Doklad byl úspěšně založen");
            } else if (isZruseni()) {  
                SavePrescription.vymazUdaje(message);
                ShortReplyDialog.printShortReply("Doklad byl úspěšně zrušen");
            } else if (isZmena()) {
                SavePrescription.ulozUdaje(message);
                ShortReplyDialog.printShortReply("Doklad byl úspěšně změněn");
            } else {
                ShortReplyDialog.printShortReply("Zpráva byla úspěšně odeslána");
            }
        }
    }

    /**
     * The short path applies only to a reply with neither fault nor warning that is a create,
     * cancel or change; e.g. a clean ZalozeniPredpisuOdpoved goes short, the same root with a
     * fault goes full.
     */
    private boolean fullReply() {
        boolean full = true;
        if (!message.getFault() && !message.getWarning()) {
            if (isZalozeni() || isZruseni() || isZmena()) {
                full = false;
            }
        }
        return full;
    }

    /**
     * Each kind accepts two root element names, compared ignoring case.
     */
    private boolean isZalozeni() {
        return (message.getRootElement().equalsIgnoreCase("ZalozeniPredpisuOdpoved")
                || message.getRootElement().equalsIgnoreCase("ZalozeniOckovaniOdpoved"));
    }

    private boolean isZruseni() {
        return (message.getRootElement().equalsIgnoreCase("ZruseniPredpisuOdpoved")
                    || message.getRootElement().equalsIgnoreCase("ZruseniDokladuOdpoved"));
    }

    private boolean isZmena() {
        return (message.getRootElement().equalsIgnoreCase("ZmenaPredpisuOdpoved")
                    || message.getRootElement().equalsIgnoreCase("ZmenaOckovaniOdpoved"));
    }
    
}
