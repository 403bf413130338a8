package com.tangosol.net;

import java.util.Set;

/**
 * Stand-in for the cache library's ServiceInfo.
 */
public interface ServiceInfo
    {
    String getServiceType();

    /**
     * @return a new mutable set of the members that run the service
     */
    Set getServiceMembers();

    Member getServiceMember(int nId);
    }
