/*
 * Caches encryption keys by lookup string in a concurrent map. When a positive lifetime is given,
 * it schedules their removal on a single-thread scheduler shared by every instance. Each removal
 * task deletes its key only if the map still holds the same SecureBytes, then zeros those bytes.
 * Futures of pending removals are kept so cancelCleanupTasks() can stop them, and keys whose task
 * is cancelled stay cached.
 */
package adobe.jdbc.sqlserver;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EncryptionKeyCache {
    private final Map<String, SecureBytes> keyCache;
    /**
     * Finished futures are pruned on each put, so the list does not keep growing with completed
     * removals.
     */
    List<ScheduledFuture<?>> cleanupTasks = new CopyOnWriteArrayList<>();
    
    public EncryptionKeyCache() {
        keyCache = new ConcurrentHashMap<String, SecureBytes>();
    }
    
    private static ScheduledExecutorService cleanupExecutor = 
            Executors.newScheduledThreadPool(1, new adobe.sqlserverutil.NamedThreadFactory("AEKeyCacheCleanUpThread", true));
    
    public SecureBytes get(String cacheLookupKey) {
        return keyCache.get(cacheLookupKey);
    }
    
    /**
     * cacheTime is in seconds, and zero or less caches the key with no expiry. Example: 60 removes
     * it about 60 seconds later unless another put has replaced the value by then.
     */
    public void put(String cacheLookupKey, SecureBytes encryptionKey, long cacheTime) {
        keyCache.put(cacheLookupKey, encryptionKey);
        if (cacheTime > 0) {
            ScheduledFuture cleanupTaskFuture = cleanupExecutor.schedule(new KeyExpiryTask(cacheLookupKey, encryptionKey), 
                    cacheTime, TimeUnit.SECONDS);
            cleanupTasks.removeIf(f -> f.isDone());
            cleanupTasks.add(cleanupTaskFuture);
        }
    }
    
    public void cancelCleanupTasks() {
        Iterator<ScheduledFuture<?>> it = cleanupTasks.iterator();
        while (it.hasNext()) {
            
            ScheduledFuture<?> taskFuture = it.next();
            try {
                if (!taskFuture.isDone()) {
                    // cancel(false) lets a removal that is already running finish.
                    taskFuture.cancel(false);
                }
            } 
            catch (Exception e) {
            }
        }
    }
    
    class KeyExpiryTask implements Runnable {
        private String cacheKey = null;
        private SecureBytes cacheValue = null;
        
        KeyExpiryTask(String key, SecureBytes value) {
            this.cacheKey = key;
            this.cacheValue = value;
        }
        
        @Override
        public void run() {
            // Only the key this task was made for is removed; one put again since stays.
            if(keyCache.remove(cacheKey, cacheValue)) {
                
                // The bytes are zeroed after removal, so anyone still holding this SecureBytes
                // sees zeros.
                cacheValue.clear();
            }
        }        
    }
}
