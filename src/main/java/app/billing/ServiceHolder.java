/*
 * Holds three untyped slots whose meaning depends on kind, which the constructor fixes, so one
 * class serves as a preference-backed singleton, a backend-target builder, an event encoder and
 * sender, a snapshot writer, a factory and a printable chain. Each method casts the slots to the
 * types its role needs, so calling a method on a holder built for another role fails with a
 * ClassCastException or NullPointerException. getInstance and clearStorage share the kind-0 store,
 * and build and setBackendName fill the builder whose target sendRequest dispatches.
 */
package app.billing;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.fragment.app.a0_2;
import androidx.fragment.app.u_2;

import checks.Checks;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import results.SnapshotResult;

import runtime.EventStore;

import transport.TransportService;

public final class ServiceHolder implements providers.ValueFactory, listeners.SuccessListener {
   /**
    * Lazily created by getInstance and always a kind-0 holder built from an application context.
    */
   public static ServiceHolder instance;
   // Selects which role this holder plays and how the three slots are used.
   public final int kind;
   /**
    * Slot types vary by kind: the preference store in kind 0, the backend name in a builder, the
    * byte data in kind 3.
    */
   public Object primary;
   public Object secondary;
   public Object tertiary;
   
   /**
    * Starts with all three slots null, so build() fails until a backend name and a priority are
    * set.
    */
   public ServiceHolder() {
      this.kind = 6;
   }
   
   public ServiceHolder(Object first, Object second, Object third, int kind) {
      this.kind = kind;
      this.primary = first;
      this.secondary = second;
      this.tertiary = third;
   }
   
   /**
    * Caches the stored value and extra at construction; clearStorage later nulls both when it
    * empties the preferences.
    */
   public ServiceHolder(Context appContext) {
      this.kind = 0;
      PreferenceStore store = PreferenceStore.getInstance(appContext);
      this.primary = store;
      this.secondary = store.readStoredValue();
      this.tertiary = store.readStoredExtra();
   }
   
   public ServiceHolder(String name) {
      this.kind = 2;
      // Secondary and tertiary start as the same object, and toString walks the chain from that
      // object's b field.
      this.tertiary = this.secondary = new com.google.android.gms.internal.play_billing.c_2();
      this.primary = name;
   }
   
   public ServiceHolder(transport.BackendTarget target, events.Encoding encoding, a0_2 factory, TransportService service) {
      this.kind = 8;
      this.primary = target;
      this.secondary = encoding;
      this.tertiary = service;
   }
   
   public ServiceHolder(androidx.activity.b_2 owner) {
      this.kind = 5;
      this.secondary = new CopyOnWriteArrayList();
      this.tertiary = new HashMap();
      this.primary = owner;
   }
   
   public ServiceHolder(services.GameServices session, byte[] data, String name) {
      this.kind = 3;
      this.tertiary = session;
      this.primary = data;
      this.secondary = name;
   }

   /**
    * Only the first call's context matters: its application context seeds the shared store, and
    * later contexts are ignored once instance is set. The static synchronized method and the inner
    * block lock the same class monitor, so the holder is created at most once.
    */
   public static synchronized ServiceHolder getInstance(Context context) {
      ServiceHolder holder;
      synchronized(ServiceHolder.class) {
         Context applicationContext;
         applicationContext = context.getApplicationContext();
         holder = instance;
         if(holder == null) {
            holder = new ServiceHolder(applicationContext);
            instance = holder;
         }
      }

      return holder;
   }
   
   public transport.BackendTarget build() {
      // Collects the name of each missing required slot so one exception lists them all; with both
      // null the message is "Missing required properties: backendName priority". The byte data in
      // secondary is optional and may be null.
      String missing = "";
      if(this.primary == null) {
         missing = " backendName";
      }

      if(this.tertiary == null) {
         missing = missing + " priority";
      }

      if(!missing.isEmpty()) {
         throw new IllegalStateException("Missing required properties:" + missing);
      } else {
         return new transport.BackendTarget((String)this.primary, (byte[])this.secondary, (events.Priority)this.tertiary);
      }
   }

   /**
    * Primary holds the object-encoder map keyed by class and secondary the value-encoder map; both
    * go with the fallback to a writer over out. Encoding starts from the encoder registered for
    * EventBatch, and EncodingException is thrown when there is none.
    */
   public void encode(proto.EventBatch events, ByteArrayOutputStream out) throws IOException {
      Object defaultValue = protobuf.ProtoWriter.DEFAULT_VALUE;
      HashMap valueEncoders = (HashMap) this.secondary;
      HashMap objectEncoders = (HashMap) this.primary;
      encoders.FallbackEncoder fallback = (encoders.FallbackEncoder) this.tertiary;
      protobuf.ProtoWriter context = new protobuf.ProtoWriter(out, objectEncoders, valueEncoders, fallback);
      encoding.Encoder encoder = (encoding.ObjectEncoder) objectEncoders.get(proto.EventBatch.class);
      if (encoder == null) {
         throw new encoding.EncodingException("No encoder for " + String.valueOf(proto.EventBatch.class));
      }
      encoder.encode(events, context);
   }
   
   /**
    * Needs a kind-8 holder. Rebuilds the stored target with the same name and data but DEFAULT
    * priority, wraps the request bytes and the stored encoding in an event stamped from the
    * service's two clocks, and queues it on the dispatcher's executor, so the method returns
    * before anything is sent.
    */
   public void sendRequest(events.EventRequest request) {
      persistence.Callback callback = new persistence.Callback(3);

      transport.BackendTarget metadata = (transport.BackendTarget) primary;
      events.Encoding config = (events.Encoding) secondary;
      TransportService sender = (TransportService) tertiary;
      events.Priority schedule = events.Priority.DEFAULT;

      // The builder is itself a ServiceHolder: setBackendName fills primary, and the priority and
      // data go straight into tertiary and secondary before build checks them.
      ServiceHolder builder = transport.BackendTarget.builder();
      builder.setBackendName(metadata.backendName);
      builder.tertiary = schedule;
      builder.secondary = metadata.data;
      transport.BackendTarget packet = builder.build();

      transport.EventBuilder eventClient = new transport.EventBuilder();
      eventClient.attributes = new HashMap();
      eventClient.eventTime = sender.eventClock.getTime();
      eventClient.uptime = sender.uptimeClock.getTime();
      eventClient.name = "PLAY_BILLING_LIBRARY";
      eventClient.payload = new transport.EncodedPayload(config, request.payload.toBytes());
      eventClient.code = null;
      transport.Event client = eventClient.build();

      dispatch.Dispatcher transport = (dispatch.Dispatcher) sender.dispatcher;
      dispatch.DispatchTask job = new dispatch.DispatchTask(transport, packet, callback, client);
      transport.executor.execute(job);
   }
   
   /**
    * Needs a kind-3 holder with the bytes in primary, the snapshot name in secondary and the
    * session in tertiary. A result with a conflict, or contents without an open handle, is
    * rejected before anything is written.
    */
   @Override
   public void writeData(Object result) {
      SnapshotResult localSnapshot = (SnapshotResult) result;
      if(localSnapshot.conflict != null) {
         throw new IllegalStateException("getData called when there is a conflict.");
      } else {
         snapshot.Snapshot localContents = localSnapshot.snapshot;
         snapshot.SnapshotContents contents = localContents.getContents();
         byte[] data = (byte[])this.primary;
         int length = data.length;
         boolean opened = false;
         if(contents.handle != null) {
            opened = true;
         }

         Checks.checkState("Must provide a previously opened SnapshotContents", opened);
         Object lock = snapshot.SnapshotContents.LOCK;
         // The shared lock serialises writers to snapshot contents. The channel is rewound to zero
         // and truncated to the new length, so bytes from a longer earlier write don't trail the
         // new data.
         synchronized(lock) {
            ParcelFileDescriptor descriptor = contents.handle.descriptor;
            FileOutputStream fileStream = new FileOutputStream(descriptor.getFileDescriptor());
            BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
            try {
               FileChannel channel = fileStream.getChannel();
               channel.position(0L);
               bufferedStream.write(data, 0, length);
               channel.truncate((long)data.length);
               bufferedStream.flush();
            } catch(IOException e) {
               // On failure the error is logged with the exception only when Log.isLoggable allows
               // level 4 (INFO) for the tag held by CONFIG, and the method returns without sending
               // the metadata update.
               String tag = logging.LogHelper.tag("SnapshotContentsEntity");
               com.android.billingclient.api.k_2 logConfig = logging.LogHelper.CONFIG;
               if(Log.isLoggable(logConfig.a, 4)) {
                  String prefix = logConfig.b;
                  String message;
                  if(prefix != null) {
                     StringBuilder messageBuilder = new StringBuilder();
                     messageBuilder.append(prefix);
                     messageBuilder.append("Failed to write snapshot data");
                     message = messageBuilder.toString();
                  } else {
                     message = "Failed to write snapshot data";
                  }

                  Log.i(tag, message, e);
               }

               return;
            }
         }

         // Reached only after a successful write; sends a metadata update carrying the snapshot
         // name through the session's client with request code 6672.
         String name = (String)this.secondary;
         snapshot.MetadataUpdate update = new snapshot.MetadataUpdate(name, null, null, null, null);
         client.ServiceClient apiClient = ((services.GameServices)this.tertiary).client;
         u_2 callBody = new u_2(localContents, update, 17, false);
         request.RequestBuilder callBuilder = request.RequestBuilder.create();
         callBuilder.payload = callBody;
         callBuilder.requestCode = 6672;
         apiClient.request(1, callBuilder.build());
      }
   }

   public void setBackendName(String backendName) {
      if (backendName == null) {
         throw new NullPointerException("Null backendName");
      } else {
         this.primary = backendName;
      }
   }
   
   /**
    * Clears the preferences while holding the store's own lock, then drops the values cached at
    * construction so they match the emptied store.
    */
   public synchronized void clearStorage() {
      PreferenceStore store;
      store = (PreferenceStore)this.primary;
      ReentrantLock lock = store.lock;
      lock.lock();

      try {
         store.preferences.edit().clear().apply();
      } finally {
         lock.unlock();
      }

      this.secondary = null;
      this.tertiary = null;
   }
   
   @Override
   public Object get() {
      switch(this.kind) {
         case 1:
            Context applicationContext = (Context) ((appcontext.ContextHolder) primary).context;
            persistence.Store pack = (persistence.Store) ((inject.StoreProvider) secondary).get();
            runtime.SchedulerConfig binder = (runtime.SchedulerConfig) ((a0_2) tertiary).get();
            return new runtime.Scheduler(applicationContext, pack, binder);

         default:
            a0_2 eventClock = new a0_2(10);
            a0_2 uptimeClock = new a0_2(9);
            dispatch.Backends transport = (dispatch.Backends) ((dispatch.BackendsProvider) primary).get();
            EventStore eventStore = (EventStore) ((runtime.EventStoreProvider) secondary).get();
            runtime.Clock clock = (runtime.Clock) ((proto.ClockProvider) tertiary).get();
            return new TransportService(eventClock, uptimeClock, transport, eventStore, clock);
      }
   }
   
   @Override
   public String toString() {
      switch(this.kind) {
         case 2:
            StringBuilder builder = new StringBuilder(32);
            builder.append((String) primary);
            builder.append('{');
            String separator = "";

            com.google.android.gms.internal.play_billing.c_2 pair = ((com.google.android.gms.internal.play_billing.c_2)secondary).b;
            while (pair != null) {
               Object value = pair.a;
               builder.append(separator);
               if (value == null || !value.getClass().isArray()) {
                  builder.append(value);
               } else {
                  String segment = Arrays.deepToString(new Object[]{value});
                  builder.append(segment, 1, segment.length() - 1);
               }
               pair = pair.b;
               separator = ", ";
            }

            builder.append('}');
            return builder.toString();

         default:
            break;
      }
      return super.toString();
    }
}
