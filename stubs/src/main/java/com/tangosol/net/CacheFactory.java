package com.tangosol.net;

import com.tangosol.net.cache.WrapperNamedCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cache library's CacheFactory and the cluster it joins:
 * one member in this JVM. Every named cache is an in-memory cache on one
 * cache service; caches whose names start with "local-" keep their values by
 * reference in this JVM, all others keep serialized copies as cluster caches
 * do. The system property {@code stub.cache.max-value-size.NAME}
 * gives cache NAME a maximum value size. Invocation services run their tasks
 * in the calling thread on the local member.
 */
public final class CacheFactory
    {
    public static ConfigurableCacheFactory getConfigurableCacheFactory()
        {
        return FACTORY;
        }

    public static Cluster getCluster()
        {
        return CLUSTER;
        }

    // ----- inner class: LocalService ---------------------------------------

    /**
     * A cache or invocation service whose only member is the local one.
     */
    static class LocalService
            implements DistributedCacheService, InvocationService, ServiceInfo
        {
        LocalService(String sType)
            {
            m_sType = sType;
            }

        public Object getUserContext()
            {
            return m_oContext;
            }

        public void setUserContext(Object o)
            {
            m_oContext = o;
            }

        public ServiceInfo getInfo()
            {
            return this;
            }

        public Cluster getCluster()
            {
            return CLUSTER;
            }

        public Member getKeyOwner(Object oKey)
            {
            return MEMBER;
            }

        public String getServiceType()
            {
            return m_sType;
            }

        public Set getServiceMembers()
            {
            return new HashSet(Collections.singleton(MEMBER));
            }

        public Member getServiceMember(int nId)
            {
            return nId == MEMBER.getId() ? MEMBER : null;
            }

        public void execute(Invocable task, Set setMembers, InvocationObserver observer)
            {
            // This stub runs the task in the calling thread and, with no observer, rethrows its
            // failure; the cache library's execute runs tasks asynchronously.
            if (setMembers.contains(MEMBER))
                {
                try
                    {
                    task.run();
                    if (observer != null)
                        {
                        observer.memberCompleted(MEMBER, task.getResult());
                        }
                    }
                catch (RuntimeException e)
                    {
                    if (observer == null)
                        {
                        throw e;
                        }
                    observer.memberFailed(MEMBER, e);
                    }
                }
            if (observer != null)
                {
                observer.invocationCompleted();
                }
            }

        private final String m_sType;
        private volatile Object m_oContext;
        }

    // ----- constants -------------------------------------------------------

    private static final Member MEMBER = new Member()
        {
        public int getId()
            {
            return 1;
            }

        public String toString()
            {
            return "Member(Id=1, local)";
            }
        };

    private static final Cluster CLUSTER = new Cluster()
        {
        public long getTimeMillis()
            {
            return System.currentTimeMillis();
            }

        public Member getLocalMember()
            {
            return MEMBER;
            }
        };

    private static final LocalService CACHE_SERVICE = new LocalService("DistributedCache");

    private static final ConfigurableCacheFactory FACTORY = new ConfigurableCacheFactory()
        {
        public NamedCache ensureCache(String sName, ClassLoader loader)
            {
            return f_mapCaches.computeIfAbsent(sName, s ->
                {
                WrapperNamedCache cache = new WrapperNamedCache(new ConcurrentHashMap(), s, CACHE_SERVICE, !s.startsWith("local-"));
                cache.setMaxValueSize(Integer.getInteger("stub.cache.max-value-size." + s, 0));
                return cache;
                });
            }

        public Service ensureService(String sName)
            {
            return f_mapServices.computeIfAbsent(sName, s -> new LocalService("Invocation"));
            }

        private final Map<String, NamedCache> f_mapCaches   = new ConcurrentHashMap<>();
        private final Map<String, Service>    f_mapServices = new ConcurrentHashMap<>();
        };
    }
