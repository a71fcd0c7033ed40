/*
 * Keeps the ServiceInvoker entries registered for one service and picks which one serves a call.
 * The first invoker given to the constructor fixes the group's kind. A MASTER invoker fills the
 * single master slot, and any other type goes into the cluster list. Later registrations are
 * checked against that kind. Entries match by the id of a ServiceIdentifier target, or else by
 * equals on the target. Lookups, removals and getService look at the master first and then the
 * cluster, and every method after the constructor is synchronized on the group.
 */
package org.gardavan.yee.rpc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.yee.exception.RegistrationException;

/**
 * 服务组
 *
 */
public class ServiceGroup
{
    /**
     * Set once in the constructor; registService compares each new invoker's type against it.
     */
    protected ServiceType serviceType;

    /**
     * Holds at most one invoker; when non-null, getService returns it ahead of any cluster member.
     */
    protected ServiceInvoker master;

    /**
     * Members in registration order, no two of them matching under equals; getService picks from
     * them only when there is no master.
     */
    protected List<ServiceInvoker> cluster = new ArrayList<>();

    /**
     * A SLAVE first invoker gives a SLAVE group, and registService accepts nothing for such a
     * group: MASTER and SLAVE registrations require a MASTER group, and any other type requires a
     * CLUSTER group. Such a group therefore keeps only its first member.
     */
    public ServiceGroup(ServiceInvoker serviceInvoker)
    {
        Validate.notNull(serviceInvoker, "serviceInvoker is null!");
        if (serviceInvoker.getServiceType() == ServiceType.MASTER) {
            master = serviceInvoker;
            serviceType = ServiceType.MASTER;
        }
        else if (serviceInvoker.getServiceType() == ServiceType.SLAVE) {
            cluster.add(serviceInvoker);
            serviceType = ServiceType.SLAVE;
        }
        else {
            cluster.add(serviceInvoker);
            serviceType = ServiceType.CLUSTER;
        }
    }

    /**
     * 注册服务
     *
     * @param serviceInvoker 服务invoker
     * @throws RegistrationException
     */
    public synchronized void registService(ServiceInvoker serviceInvoker)
            throws RegistrationException
    {
        Validate.notNull(serviceInvoker, "serviceInvoker is null!");
        // A MASTER invoker is accepted only into a MASTER group whose slot is empty; a second one
        // fails instead of replacing the first.
        if (serviceInvoker.getServiceType() == ServiceType.MASTER) {
            if(serviceType != ServiceType.MASTER) {
                throw new RegistrationException("Invalid service type!");
            }
            if (master != null) {
                throw new RegistrationException("The service has been existed!");
            }
            master = serviceInvoker;
        }
        else if (serviceInvoker.getServiceType() == ServiceType.SLAVE) {
            // SLAVE invokers join the cluster of a MASTER group. One whose target matches the
            // current master is skipped without error, and add2Cluster skips one already in the
            // cluster.
            if(serviceType != ServiceType.MASTER) {
                throw new RegistrationException("Invalid service type!");
            }
            if(master != null && equals(master, serviceInvoker)){
                return;
            }
            add2Cluster(serviceInvoker);
        }
        else {
            // Any other type, CLUSTER included, joins only a CLUSTER group.
            if (serviceType != ServiceType.CLUSTER) {
                throw new RegistrationException("Invalid service type!");
            }
            add2Cluster(serviceInvoker);
        }
    }

    /**
     * Two invokers match when both targets are ServiceIdentifier with equal ids; otherwise the
     * targets' own equals decides. An identifier target must return a non-null id, since its getId
     * result is dereferenced.
     */
    protected boolean equals(ServiceInvoker src, ServiceInvoker dst){
        if(src.getTarget() instanceof ServiceIdentifier && dst.getTarget() instanceof ServiceIdentifier){
            ServiceIdentifier sid = (ServiceIdentifier)src.getTarget();
            ServiceIdentifier did = (ServiceIdentifier)dst.getTarget();
            if(sid.getId().equals(did.getId())){
                return true;
            }
            return false;
        }
        return src.getTarget().equals(dst.getTarget());
    }

    /**
     * Same rule, but compares an invoker's target with a raw object such as the one passed to
     * unregistService.
     */
    protected boolean equals(ServiceInvoker src,  Object dst){
        if(src.getTarget() instanceof ServiceIdentifier && dst instanceof ServiceIdentifier){
            ServiceIdentifier sid = (ServiceIdentifier)src.getTarget();
            ServiceIdentifier did = (ServiceIdentifier)dst;
            if(sid.getId().equals(did.getId())){
                return true;
            }
            return false;
        }
        return src.getTarget().equals(dst);
    }

    /**
     * A linear scan, so a duplicate registration is a no-op and its cost grows with the cluster
     * size.
     */
    protected void add2Cluster(ServiceInvoker serviceInvoker){
        for(ServiceInvoker member : cluster){
            if(equals(member, serviceInvoker)){
                return;
            }
        }
        cluster.add(serviceInvoker);
    }

    /**
     * 取消注册服务
     *
     * @param objectSupplier
     * @return
     */
    public synchronized boolean unregistService(Object objectSupplier)
    {
        // With a master set, only the master is tested and the cluster is not searched. Without
        // one, the first matching cluster member is removed. Returns false when nothing matched.
        Validate.notNull(objectSupplier, "objectSupplier is null!");
        if (master != null) {
            if (equals(master, objectSupplier)) {
                master = null;
                return true;
            }
        }
        else {
            Iterator<ServiceInvoker> it = cluster.iterator();
            while (it.hasNext()) {
                ServiceInvoker serviceInvoker = it.next();
                if(equals(serviceInvoker, objectSupplier)){
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按照服务ID取消注册服务
     *
     * @param serviceId
     * @return
     */
    public synchronized boolean unregistServiceByServiceId(String serviceId)
    {
        // Checks the master and then every cluster member, removing all entries whose target id
        // equals serviceId. Targets that are not ServiceIdentifier have no id and are never
        // removed here.
        boolean removed = false;
        if (master != null) {
            String sid = getServiceId(master.getTarget());
            if(sid != null && sid.equals(serviceId)){
                master = null;
                removed = true;
            }
        }
        // Iterator.remove drops entries during the walk without a ConcurrentModificationException,
        // and the loop goes on so that every entry with this id is removed.
        Iterator<ServiceInvoker> it = cluster.iterator();
        while (it.hasNext()) {
            ServiceInvoker serviceInvoker = it.next();
            String sid = getServiceId(serviceInvoker.getTarget());
            if (sid !=null && sid.equals(serviceId)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * 是否存在服务ID
     *
     * @param serviceId
     * @return
     */
    public synchronized boolean hasServiceId(String serviceId){
        // True on the first master or cluster target whose id equals serviceId.
        if (master != null) {
            String sid = getServiceId(master.getTarget());
            if(sid != null && sid.equals(serviceId)){
                return true;
            }
        }
        Iterator<ServiceInvoker> it = cluster.iterator();
        while (it.hasNext()) {
            ServiceInvoker serviceInvoker = it.next();
            String sid = getServiceId(serviceInvoker.getTarget());
            if(sid != null && sid.equals(serviceId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Only ServiceIdentifier targets have an id; for any other target this returns null, which
     * callers check before comparing.
     */
    protected String getServiceId(Object obj){
        if(obj instanceof ServiceIdentifier){
            ServiceIdentifier sid = (ServiceIdentifier)obj;
            return sid.getId();
        }
        return null;
    }

    /**
     * 按照服务ID获取服务
     *
     * @param serviceId
     * @return
     */
    public synchronized ServiceInvoker getServiceById(String serviceId){
        // Same search order as hasServiceId: the master, then the cluster in registration order.
        // Returns null when none matches.
        if (master != null) {
            String sid = getServiceId(master.getTarget());
            if(sid != null && sid.equals(serviceId)){
                return master;
            }
        }
        Iterator<ServiceInvoker> it = cluster.iterator();
        while (it.hasNext()) {
            ServiceInvoker serviceInvoker = it.next();
            String sid = getServiceId(serviceInvoker.getTarget());
            if(sid != null && sid.equals(serviceId)){
                return serviceInvoker;
            }
        }
        return null;
    }

    /**
     * 是否为空
     *
     * @return
     */
    public synchronized boolean isEmpty()
    {
        if (master == null && cluster.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取服务提供者
     *
     * @return
     */
    public synchronized ServiceInvoker getService()
    {
        // When a master exists, cluster members are never chosen here.
        if (master != null) {
            return master;
        }
        if (cluster.size() == 0) {
            return null;
        }
        // Picks a member by nanoTime modulo the size. For example, nanoTime 1000 with 3 members
        // gives index 1. nanoTime may be negative, so the remainder's sign is dropped.
        long random = Math.abs(System.nanoTime() % cluster.size());
        return cluster.get((int) random);
    }

    /**
     * 获取服务提供者
     *
     * @return
     */
    public synchronized List<ServiceInvoker> getServices()
    {
        // Pre-sizes the copy; for example, a master plus 2 members gives 3. The result is a new
        // list, so changing it leaves the group untouched.
        int size = cluster.size();
        if (master != null) {
            size++;
        }
        List<ServiceInvoker> services = new ArrayList<>(size);
        if (master != null) {
            services.add(master);
        }
        services.addAll(cluster);
        return services;
    }

    /**
     * 获取服务ID集合
     *
     * @return
     */
    public synchronized Set<String> getServiceIds()
    {
        // A target without an id adds null, so the set may hold a null entry, and duplicate ids
        // collapse into one.
        Set<String> serviceIds = new HashSet<>();
        if (master != null) {
            String sid = getServiceId(master.getTarget());
            serviceIds.add(sid);
        }
        Iterator<ServiceInvoker> it = cluster.iterator();
        while (it.hasNext()) {
            ServiceInvoker serviceInvoker = it.next();
            String sid = getServiceId(serviceInvoker.getTarget());
            serviceIds.add(sid);
        }
        return serviceIds;
    }
}
