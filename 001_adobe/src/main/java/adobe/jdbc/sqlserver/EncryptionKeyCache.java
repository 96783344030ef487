package adobe.jdbc.sqlserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EncryptionKeyCache {
    private final Map<String, SecureBytes> keyCache;
    List<ScheduledFuture<?>> cleanupTasks = new ArrayList<>();
    
    public EncryptionKeyCache() {
        keyCache = new ConcurrentHashMap<String, SecureBytes>();
    }
    
    /**
     * One single-thread executor, shared by all caches, runs every expiry task.
     */
    private static ScheduledExecutorService cleanupExecutor = 
            Executors.newScheduledThreadPool(1, new adobe.sqlserverutil.NamedThreadFactory("AEKeyCacheCleanUpThread", true));
    
    public SecureBytes get(String cacheLookupKey) {
        return keyCache.get(cacheLookupKey);
    }
    
    /**
     * cacheTime is in seconds. Zero or less means the entry never expires.
     */
    public void put(String cacheLookupKey, SecureBytes encryptionKey, long cacheTime) {
        keyCache.put(cacheLookupKey, encryptionKey);
        if (cacheTime > 0) {
            ScheduledFuture cleanupTaskFuture = cleanupExecutor.schedule(new KeyExpiryTask(cacheLookupKey), 
                    cacheTime, TimeUnit.SECONDS);
            cleanupTasks.add(cleanupTaskFuture);
        }
    }
    
    /**
     * Running tasks are not interrupted. The futures stay in the list.
     */
    public void cancelCleanupTasks() {
        Iterator<ScheduledFuture<?>> it = cleanupTasks.iterator();
        while (it.hasNext()) {
            
            ScheduledFuture<?> taskFuture = it.next();
            try {
                if (!taskFuture.isDone()) {
                    taskFuture.cancel(false);
                }
            } 
            catch (Exception e) {
            }
        }
    }
    
    class KeyExpiryTask implements Runnable {
        private String cacheKey = null;
        
        KeyExpiryTask(String key) {
            this.cacheKey = key;
        }
        
        @Override
        public void run() {
            if(keyCache.containsKey(cacheKey)) {
                
                // The bytes are zeroed before removal, so anyone still holding this SecureBytes
                // sees zeros.
                keyCache.get(cacheKey).clear();
                keyCache.remove(cacheKey);
            }
        }        
    }
}
