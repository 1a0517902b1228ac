/*
 * Builds numeric request messages on a NetRequest that is created on first use and reused, sends
 * them, and turns replies into data for the GameLoader listener. sendLogin records the zone that a
 * later "res" reply uses to pick and decode a bundled resource, while an "rnk" reply becomes a
 * list of ScoreEntry objects. Replies arrive through onMessage, or through receiveItem for text
 * carried by a TitleItem. sendLogin and sendReport both send baseId and code, so setBaseId and
 * code should be set first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

public final class ServerLink {
   private NetRequest link;
   private int baseId;
   private int zone;
   public GameLoader listener;
   public GameLoader resolver;
   public int code;

   public final void setBaseId(int id) {
      // Stored with 6000 added, the same offset sendCode applies to its id.
      this.baseId = id + 6000;
   }

   public final boolean sendLogin(int zone) {
      if(this.link == null) {
         this.link = new NetRequest();
      }

      this.zone = zone;
      this.link.setMessage("");
      // Values go in as 11, then 0, base id, zone, the id read from IdFile, and code; sendReport
      // sends 1 in the second slot and its two numbers in place of zone.
      this.link.appendValue(11);
      this.link.appendValue(0);
      this.link.appendValue(this.baseId);
      this.link.appendValue(zone);
      this.link.appendValue(IdFile.readId());
      this.link.appendValue(this.code);
      NetRequest.setListener(this);
      LevelTimer.setLevel(zone);
      return this.connect();
   }

   public final void sendReport(int first, int second) {
      if(this.link == null) {
         this.link = new NetRequest();
      }

      this.link.setMessage("");
      this.link.appendValue(11);
      this.link.appendValue(1);
      this.link.appendValue(this.baseId);
      this.link.appendValue(first);
      this.link.appendValue(second);
      this.link.appendValue(IdFile.readId());
      this.link.appendValue(this.code);
      NetRequest.setListener(this);
      // The result of connect is ignored here, unlike in sendLogin.
      this.connect();
   }

   private boolean connect() {
      this.link.setCommand();
      this.link.url = "55501000";
      this.link.connect();
      if(this.link.send()) {
         // After a successful send with elapsed above 500, a new java.util.Timer runs a LevelTimer
         // every second, starting after a one-second delay.
         if(this.link.elapsed > 500) {
            (new Timer()).schedule(new LevelTimer(), 1000L, 1000L);
         }

         return true;
      } else {
         // A failed send closes the link, but the NetRequest object is kept for the next request.
         this.link.close();
         return false;
      }
   }

   public final void onMessage(SmsReceiver receiver) {
      String message;
      // A message and a listener are both required; anything else, including a "res" reply with no
      // resolver, is dropped.
      if((message = receiver.lastMessage) != null && this.listener != null) {
         if(message.startsWith("res")) {
            if(this.resolver != null) {
               String path = this.resolver.lookupName(this.zone);
               DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

               try {
                  // The key is the text after "res". The resource holds a big-endian int length
                  // followed by that many bytes.
                  String key = message.substring(3);
                  byte[] data = new byte[stream.readInt()];
                  byte[] keyBytes = key.getBytes();
                  stream.readFully(data);
                  receiver.close();
                  stream.close();

                  // the resource is XOR-encoded with the key carried by the message
                  for(int i = 0; i < data.length; ++i) {
                     // The key repeats every 50 bytes, so data[50] uses keyBytes[0] again. The key
                     // needs at least 50 bytes in the default encoding, or this loop throws
                     // ArrayIndexOutOfBoundsException, which the IOException catch does not cover.
                     data[i] = (byte)(data[i] ^ keyBytes[i % 50]);
                  }

                  this.listener.setData(data);
                  return;
               } catch (IOException e) {
                  // On a read error the trace is printed and the listener receives nothing.
                  e.printStackTrace();
                  return;
               }
            }
         } else if(message.startsWith("rnk")) {
            // StringTable parses the text after "rnk". Names, levels and scores are read by the
            // same index, so levels and scores must be at least as long as names.
            StringTable.loadTable(message.substring(3));
            String[] names = StringTable.getNames();
            int[] levels = StringTable.getLevels();
            int[] scores = StringTable.getScores();
            ScoreEntry[] entries = new ScoreEntry[names.length];

            for(int i = 0; i < entries.length; ++i) {
               entries[i] = new ScoreEntry(this, null);
               ScoreEntry.setLabel(entries[i], names[i]);
               ScoreEntry.setLevel(entries[i], levels[i]);
               ScoreEntry.setScore(entries[i], scores[i]);
            }

            this.listener.setItems(StringTable.getRow(), entries);
            return;
         }
      }
   }

   public final void receiveItem(TitleItem item) {
      // The item's text is handled as the reply it carries.
      SmsReceiver receiver = new SmsReceiver();
      // The item text has an effect only if it carries the same "res" or "rnk" prefix as a network
      // reply.
      receiver.lastMessage = item.text;
      this.onMessage(receiver);
   }

   /**
    * Writes the lowest digits decimal digits of value, zero-padded, dropping any higher digits:
    * padNumber(7, 2) gives "07" and padNumber(6012, 3) gives "012".
    */
   private static String padNumber(int value, int digits) {
      String result = "";

      for(int i = 0; i < digits; ++i) {
         result = (new StringBuffer(String.valueOf(value % 10))).append(result).toString();
         value /= 10;
      }

      return result;
   }

   public final boolean sendCode(int id) {
      int userId = IdFile.readId();
      // Only the last three digits of fullId reach the message, so id 12 becomes 6012, written as
      // 012.
      int fullId = id + 6000;
      if(this.link == null) {
         this.link = new NetRequest();
      }

      String message = (new StringBuffer("ZFU0")).append(padNumber(5, 1)).append(padNumber(fullId, 3)).append(padNumber(3, 2)).append(padNumber(userId, 4)).append(padNumber(4, 2)).append(padNumber(2, 2)).append(padNumber(0, 6)).toString();
      this.link.url = "55501000";
      this.link.setMessage(message);
      // Unlike connect, this path skips setCommand, leaves the link open whatever send returns,
      // and schedules no timer.
      this.link.connect();
      return this.link.send();
   }
}
