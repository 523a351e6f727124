/*
 * Decides how a server answer is shown as soon as a Reply is constructed. Faults and answers to
 * anything but a Trzba request get the full dialog; a successful Trzba answer gets a short notice,
 * and if it holds a Potvrzeni element its data is saved through SaveIncome first.
 */
package connector;

public class Reply {
    XMLMessage message;
    
    public Reply(XMLMessage zprava){
        message = zprava;
        print();
    }
    
    private void print(){
        if(fullReply()){
            if(message.getFault()) {
                FullReplyDialog.printEETFault(message.getRootElement(),
                        message.getMessage(), message.getFaultNumber(), message.getFaultDescription());
            }
            else{
                FullReplyDialog.printEETReply(message);
            }
        }
        else{
            if(message.elementExist("Potvrzeni")){
                SaveIncome.ulozUdaje(message);
                ShortReplyDialog.printShortReply("Tržba byla úspěšně založena");
            }
            else{
                ShortReplyDialog.printShortReply("Zpráva byla úspěšně odeslána");
            }
        }      
    } 
    
    private boolean fullReply(){
        boolean full = true;       
        // Trzba is matched ignoring case.
        if((!message.getFault()) && (message.getReplyTo().equalsIgnoreCase("Trzba"))){
            full = false;          
        }
        return full;
    }
}
