/*
 * Connects an Asterisk server to the telephony adapter. init loads the settings and creates one
 * shared AsteriskEvents, which builds the asterisk-java server from the manager credentials. It
 * then registers itself as a listener on the server, on the channels already present and on the
 * MeetMe users. The make, end, transfer and hold commands find an extension's live SIP channel and
 * act on it or on the channel it is bridged to; each returns false on any exception. Channel state
 * changes pass through propertyChange, which maps them to call events. decideCallType labels each
 * of those events incoming or outgoing, depending on which number belongs to a known user.
 */
package asterisk14.com.garrinix.zoho.ztiimpl;

import com.garrinix.zoho.ztiadapter.ZohoTeleAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskQueue;
import org.asteriskjava.live.AsteriskQueueEntry;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.AsteriskServerListener;
import org.asteriskjava.live.CallerId;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.MeetMeRoom;
import org.asteriskjava.live.MeetMeUser;
import org.asteriskjava.live.internal.AsteriskAgentImpl;
import org.asteriskjava.manager.action.ParkAction;

public class ZTIAsterisk14Impl extends ZohoTeleAdapter 
{
    private static Logger logger=Logger.getLogger(ZTIAsterisk14Impl.class.getName());
    /**
     * Shared by every instance and null until init succeeds; before that, each call command throws
     * inside its try and returns false.
     */
    private static AsteriskEvents asteriskevents = null;
    public ZTIAsterisk14Impl(String protocol, Integer interval)
    {
        super(protocol, interval);
    }
    public boolean init() 
    {
        // run executes on this thread, not as a new thread: it registers the listeners and
        // returns. init returns true even if run caught an error while registering.
        if(ConfManager.initialize(getHome()))
        {
            asteriskevents = new AsteriskEvents();
            asteriskevents.run();
            return true;
        }
        return false;
    }

    protected boolean isLive() 
    {
        return true;
    }

    /**
     * Returns false when origination throws.
     */
    public boolean makeCall(String fromNumber, String toNumber, Hashtable attachments) 
    {
            logger.log(Level.INFO, " make call fromNumber :"+fromNumber+ " toNumber :"+toNumber+ " attachments :"+attachments);
		try
		{
			// Concatenating with "" turns a missing attachment into the string "null", and the
			// inner makeCall treats that value for dialCode as no dial code.
			asteriskevents.makeCall(fromNumber,""+attachments.get("fromuser"), toNumber,""+attachments.get("dialCode"));
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
                return false;
    }

    public boolean endCall(String extn, Hashtable attachments) 
    {
        try
        {
            // getChannel throws when the extension has no live channel, so that case also ends in
            // false.
            asteriskevents.getChannel(extn).hangup();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Redirects the party that transferFrom talks to, to transferTo in the outgoing call context.
     */
    public boolean transferCall(String transferFrom, String transferTo, Hashtable attachments) 
    {
        try
        {
            // When the channel isn't bridged, getLinkedChannel gives null and the chained call
            // throws, so the method returns false; otherwise the far party goes to extension
            // transferTo at priority 1.
            asteriskevents.getChannel(transferFrom).getLinkedChannel().redirect(ConfManager.getOutGoingCallContext(), transferTo, 1);
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parks the party that extn talks to; the park is announced to extn.
     */
    public boolean holdCall(String extn, Hashtable attachments) 
    {
        try
        {
            AsteriskChannel chn = asteriskevents.getChannel(extn);
            // ParkAction takes the channel to park first and the channel that hears the
            // announcement second. The manager's reply isn't inspected, so true means only that
            // the action was sent without an exception.
            asteriskevents.asteriskServer.getManagerConnection().sendAction(new ParkAction(chn.getLinkedChannel().getName(), chn.getName()));
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Holds the single connection to the Asterisk server. It listens both for server events and
     * for property changes on channels and MeetMe users, and propertyChange turns channel changes
     * into call events.
     */
    static class AsteriskEvents implements AsteriskServerListener, PropertyChangeListener
    {
       private AsteriskServer asteriskServer;
       
        public AsteriskEvents()
        {
            logger.log(Level.INFO, "ASTERISK SERVER==>"+ConfManager.getServerName()+", USERNAME==>"+ConfManager.getManagerUserName()+", password==>"+"******");
            // Built from ConfManager's values, so ConfManager.initialize must already have run.
            asteriskServer = new DefaultAsteriskServer(ConfManager.getServerName(),ConfManager.getManagerUserName() ,ConfManager.getManagerPasswd());
        }
        
        public void run()
        {
            logger.log(Level.INFO, "AsteriskEvents run .....");
            try
            {
                // The server listener is added before the current channels are walked; channels
                // created afterwards arrive through onNewAsteriskChannel and get their listener
                // there.
                asteriskServer.addAsteriskServerListener(this);
                logger.log(Level.INFO, "Channels "+asteriskServer.getChannels());
                for (AsteriskChannel asteriskChannel : asteriskServer.getChannels())
                {
                   logger.log(Level.INFO, "asteriskChannel :--> "+asteriskChannel);
                   asteriskChannel.addPropertyChangeListener(this);
                }
                // Queues are only logged; no listener is attached to them.
                for (AsteriskQueue asteriskQueue : asteriskServer.getQueues())
                {
                   logger.log(Level.INFO, "asteriskQueue :--> "+asteriskQueue);
                }  
                    for (MeetMeRoom meetMeRoom : asteriskServer.getMeetMeRooms())
                    {
                        logger.log(Level.INFO, "meetMeRoom :--> "+meetMeRoom);
                        for(MeetMeUser user : meetMeRoom.getUsers())
                        {
                            user.addPropertyChangeListener(this);
                        }
                    }

            }
            catch(Exception e) {
                    logger.log(Level.INFO, "Error in addAsteriskServerListener or ...");
                e.printStackTrace(); 
             
            }
        }
        // the live channel of an extension; channel names look like "SIP/<extension>-<id>"
        AsteriskChannel getChannel(String extn) throws Exception
        {
            for (AsteriskChannel chn : asteriskServer.getChannels())
            {
                // The trailing "-" keeps extension "20" from matching "SIP/201-00a1". Only the
                // first matching channel in the server's iteration order is returned.
                if (chn.getName().startsWith("SIP/" + extn + "-"))
                {
                    return chn;
                }
            }
            throw new Exception("No live channel for extension " + extn);
        }
        public void onNewAsteriskChannel(AsteriskChannel channel)
        {
                logger.log(Level.INFO, "onNewAsteriskChannel :--> "+channel);
                channel.addPropertyChangeListener(this);
        }
        public void onNewMeetMeUser(MeetMeUser user)
        {
                logger.log(Level.INFO, "onNewMeetMeUser :--> "+user);
                user.addPropertyChangeListener(this);
        }
        /**
         * Only a channel's change is handled; that of a MeetMe user, listened to as well, is passed
         * over.
         */
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) 
        {
                logger.log(Level.INFO, "propertyChangeEvent :--> "+propertyChangeEvent);
                if (!(propertyChangeEvent.getSource() instanceof AsteriskChannel)) {
                    return;
                }
                AsteriskChannel chn = (AsteriskChannel) propertyChangeEvent.getSource();
                ChannelState  chnState = chn.getState();
                String chStat = chnState.toString();
                // The dialed channel is the one this channel called, and the dialing channel is
                // the one that called it. Which of them is set tells the caller side from the
                // callee side in the branches below.
                AsteriskChannel dialedchn = chn.getDialedChannel();
                AsteriskChannel dialingchn = chn.getDialingChannel();
                logger.log(Level.INFO, " dialingchn " + dialingchn + " \n dialedchn " + dialedchn );
              
                CallerId ext = chn.getCallerId();
                String extNumber = ext.getNumber();
                logger.log(Level.INFO, " extNumber : "+extNumber +" chStat :"+chStat+"<--");
                // RING is handled on the calling side and reports a call from this channel's
                // number to the dialed party.
                if("RING".equals(chStat))
                {
                    if(dialedchn != null) {
                        ext = dialedchn.getCallerId();
                        logger.log(Level.INFO, " ext "+ext);
                    	// When the dialed channel carries no caller id number, the extension is
                    	// taken from its channel name instead.
                    	if(ext.getNumber() != null) {
                            logger.log(Level.INFO,"1 callInitiated("+extNumber+","+ext.getNumber()+")");
                            callInitiated(extNumber,ext.getNumber());
                    	} else {
                            // channel names look like "SIP/<extension>-<id>"
                            String name = dialedchn.getName();
                            // "SIP/201-00a1" splits to "SIP/201", then to "201". A name with no
                            // "/" before the first "-" makes techAndExtn[1] throw.
                            String [] nameParts = name.split("-");
                            String [] techAndExtn = nameParts[0].split("/");
                            logger.log(Level.INFO, "2 callInitiated("+extNumber+","+techAndExtn[1]+")");
                            callInitiated(extNumber,techAndExtn[1]);
                    	}
                    }
                }
                else if("RINGING".equals(chStat))
                {
                    // RINGING is handled on the called side, so the caller's number comes from the
                    // dialing channel and this channel's number is the callee. With no dialing
                    // channel, as for a call started by makeCall, nothing is reported.
                    if(dialingchn != null) {
                        ext = dialingchn.getCallerId();
                        logger.log(Level.INFO, "callReceived("+ext.getNumber()+","+extNumber+")");
                        callReceived(ext.getNumber(),extNumber);
                    } else {
                        logger.log(Level.INFO, "dialing channel is null. call initiated from code");
                    }
                }
                else if("UP".equals(chStat))
                {
                        // Connected is reported only from a channel that is bridged and has a
                        // dialed channel, which is the caller side. The callee's UP has no dialed
                        // channel and is passed over.
                        AsteriskChannel linkedChannel = chn.getLinkedChannel();
                        logger.log(Level.INFO, "LINKED CHANNEL ==> " + linkedChannel);
                        if(linkedChannel != null) {
                        	ext = linkedChannel.getCallerId();
                        	if(dialedchn != null) {
                            	logger.log(Level.INFO, "1 callConnected("+extNumber+","+ext.getNumber()+")");
                            	callConnected(extNumber,ext.getNumber());
                            }
                        }
                }
                else if("HUNGUP".equals(chStat))
                {
                    // The far number comes from the dialing channel when present, otherwise from
                    // the dialed one. Still, callEnded is only reported when a dialed channel
                    // exists; when both exist, the dialing channel's number is the one sent.
                    if(dialingchn != null || dialedchn != null) {
                        if(dialingchn != null) {
                            ext = dialingchn.getCallerId();
                        } else {
                            ext = dialedchn.getCallerId();
                        }
                        if(dialedchn != null) {
                            logger.log(Level.INFO, "1 callEnded("+extNumber+","+ext.getNumber()+")");
                            callEnded(extNumber,ext.getNumber());
                        }
                    } else {
                        logger.log(Level.INFO, "dialing & dialed channels are null. Hungup for call originated from code by the owner before the receiver accepts");
                    }
                }       
                else if("BUSY".equals(chStat))
                {
                    logger.log(Level.INFO, " BUSYYYYYYYYYYYYYYYYYY ########");
                }
                else
                {
                    // Any other channel state is only logged.
                    logger.log(Level.INFO, "USELESS STATE ... Simply omit ...");
                }
                logger.log(Level.INFO, "======================================================================================");
        }

	 public void makeCall(String fromNumber,String fromUser, String toNumber, String dialCode) throws Exception
    {
    	String outgoing_call_context = ConfManager.getOutGoingCallContext();
    	// Without a dial code, dialCode arrives as the string "null" and toNumber is left as is.
    	// Otherwise dialCode is prefixed, so dialCode "9" with toNumber "100" dials "9100".
    	if(!dialCode.equals("null"))
    		toNumber = dialCode+toNumber;
	   
        CallerId fromId = new CallerId(fromUser,fromNumber);

        logger.log(Level.INFO, " --------------- toNumber : "+toNumber+" fromNumber : "+fromNumber+"  - from User : "+fromUser+" - fromId : "+fromId+", OutgoingCallContext="+outgoing_call_context+", dialCode="+dialCode+"=");
        // Originates from the SIP peer named by fromUser into the outgoing context at priority 1
        // and waits up to 30000 ms for an answer. The caller id shows fromUser as name and
        // fromNumber as number, and the last argument sets no channel variables.
        asteriskServer.originateToExtension("SIP/"+fromUser, outgoing_call_context, toNumber , 1, 30000L, fromId, null);
    }
	 
	/**
	 * Queue entries and agents are only logged.
	 */
	public void onNewQueueEntry(AsteriskQueueEntry entry)
        {
                logger.log(Level.INFO, " onNewQueueEntry :"+entry);
        }
	public void onNewAgent(AsteriskAgentImpl entry)
        {
                logger.log(Level.INFO, " onNewAgent :"+entry);
        }


    public boolean callInitiated(String fromNumber, String toNumber)
    {
        // Each of the four call-event methods first classifies the call; a null result, meaning
        // both sides or neither side is a known user, stops it with false.
        Hashtable calltype = decideCallType(fromNumber,toNumber);
        if(calltype==null)
        {
            return false;
        }
        Hashtable attachments = new Hashtable();
        attachments.put("zuid", calltype.get("zuid"));
        attachments.put("calltype", calltype.get("calltype"));
        return false;
    }
    public boolean callReceived(String fromNumber, String toNumber)
    {
        Hashtable calltype = decideCallType(fromNumber,toNumber);
        if(calltype==null)
        {
            return false;
        }
        Hashtable attachments = new Hashtable();
        attachments.put("zuid", calltype.get("zuid"));
        attachments.put("calltype", calltype.get("calltype"));
	// The attachments give ZOHO the known user's zuid and the call direction, and ZOHO's return
	// value becomes this method's result.
	return ZOHO.callReceived(fromNumber, toNumber, attachments);
    }
    public boolean callConnected(String fromNumber, String toNumber)
    {
        Hashtable calltype = decideCallType(fromNumber,toNumber);
        if(calltype==null)
        {
            return false;
        }
        Hashtable attachments = new Hashtable();
        attachments.put("zuid", calltype.get("zuid"));
        attachments.put("calltype", calltype.get("calltype"));
        return false;
    }
    public boolean callEnded(String fromNumber, String toNumber)
    {
        Hashtable calltype = decideCallType(fromNumber,toNumber);
        if(calltype==null)
        {
            return false;
        }
        Hashtable attachments = new Hashtable();
        attachments.put("zuid", calltype.get("zuid"));
        attachments.put("calltype", calltype.get("calltype"));
        // Same as callReceived: ZOHO's answer is returned as is.
        return ZOHO.callEnded(fromNumber, toNumber, attachments);
    }
    
    // outgoing if only the caller is a known user, incoming if only the callee is; otherwise null
    private Hashtable decideCallType(String fromNumber, String toNumber)
    {
       // Suppose 201 maps to a user and 5550100 does not. Then (201, 5550100) gives outgoing with
       // 201's zuid, and (5550100, 201) gives incoming with the same zuid. (201, 202) with both
       // mapped gives null, so a call between two known users is not passed on.
       Hashtable ht = new Hashtable();
        String fromzuid = ZOHO.getUserforExtension(fromNumber);
        String tozuid = ZOHO.getUserforExtension(toNumber);
        if(fromzuid!=null)
        {
            if(tozuid!=null)
            {
                return null;
            }
            ht.put("calltype", "outgoing");
            ht.put("zuid", fromzuid);
            return ht;
        }
        else
        {
            if(tozuid!=null)
            {
                ht.put("calltype", "incoming");
                ht.put("zuid", tozuid);
                return ht;
            }
        }
        return null;
    }

    }
    
}
