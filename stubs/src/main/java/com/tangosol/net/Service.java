package com.tangosol.net;

/**
 * Stand-in for the cache library's Service.
 */
public interface Service
    {
    Object getUserContext();

    void setUserContext(Object o);

    ServiceInfo getInfo();

    Cluster getCluster();
    }
