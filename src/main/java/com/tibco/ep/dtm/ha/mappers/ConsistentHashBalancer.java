package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.Partition.Properties;
import com.lanbeto.platform.highavailability.Partition.Statistics;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotFound;
import com.lanbeto.platform.highavailability.ReplicaNode;
import com.lanbeto.platform.highavailability.ReplicaNode.ReplicationType;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.PartitionProperties;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.dtm.ha.admin.Report;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConsistentHashBalancer {

	// partition balancer for each availability zone
    static Map<String, ConsistentHashBalancer> m_balancerHash = new HashMap<>();
    
	// name of the local node
	static String m_localNode = System.getProperty("com.lanbeto.platform.node.name");

	// random generator, re-seeded identically on each node before a rebalance
	Random m_random = new Random();

    static private void shortSleep() {
    	// stagger the nodes, 0-99ms based off hashcode
    	long millis = (System.getProperty("com.lanbeto.platform.node.name").hashCode() & Integer.MAX_VALUE) % 100;
		PartitionBalancer.m_logger.debug("Short sleep of {}ms", millis);
    	try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
    }
    
    /**
     * Initialize the Node Notifying Service (NNS).
     */
    static public void initializeNotifier() {
    	// on each node startup
		// delete all the cluster's nodes' names
	   	if (ManagedObject.cardinality(NodeNotifier.class) == 0) {
			// ActiveNode records are cleared only while no NodeNotifier exists.
			for (ActiveNode activeNode : ManagedObject.extent(ActiveNode.class)) {
				ManagedObject.delete(activeNode);
			}

	        NodeNotifier.getOrCreate();
    	}

	}
	
    /**
     * Delete the local node's Node Notifying Service.
     */
    static public void deleteNotifier() {
    	// on each node shutdown
    	// delete the cluster's nodes'
		for (ActiveNode activeNode : ManagedObject.extent(ActiveNode.class)) {
			ManagedObject.delete(activeNode);
		}

		NodeNotifier.delete();
	}
    
    /**
     * Get the names of the active nodes in the cluster
     * @return the active node names
     */
    static public ArrayList<String> getNodes() {
    	ArrayList<String> nodes = new ArrayList<String>();
		for (ActiveNode activeNode : ManagedObject.extent(ActiveNode.class)) {
			nodes.add(activeNode.name);
		}
		
		return nodes;
    }

	ConsistentHashBalancer(String name, int numberOfPartitions, int numberOfClones) {
		m_name = name;
		m_numberOfPartitions = numberOfPartitions;
		m_numberOfClones = numberOfClones;
		m_partitionHash = null;
		m_partitionList = null;
		m_rebalancing = false;
	}

	/**
	 * Unlike a removal, every node that sees the add runs the rebalance itself. This relies on the
	 * identical, deterministic layout.
	 */
	void rebalanceAdd(AvailabilityZone availabilityZone, Properties partitionProperties, PartitionManager.EnableAction enableAction) throws HighAvailabilityException {
		if (m_partitionList == null) {
			PartitionBalancer.m_logger.warn("Availability zone {}: has not yet been fully initialized, skipping rebalance", m_name);
			return;
		}
		
		// stagger the nodes, 0-99ms
		shortSleep();

		// determine the nodes involved in the balancer/rebalance
		SortedMap<String, String> nodeHash = new TreeMap<String, String>();

		// A TreeMap keeps the collected names sorted, so every node hands rebalance the same array
		// order, which the seeded shuffle depends on. A node is kept only if it is local or still
		// has an ActiveNode record.
		for (VirtualPartition vp : m_partitionList) {
			Partition p = PartitionManager.getPartition(vp.m_name);
			for (String node : p.getNodeList()) {
				// is this a node in the map and is still running
				if (nodeHash.get(node) == null && (node.equals(m_localNode) || ActiveNode.get(node) != null)) {
					nodeHash.put(node, node);
				}
			}
		}

		// The joining node may not yet appear in any partition's node list, so it is added here to
		// take part in the layout.
		if (nodeHash.get(m_localNode) == null) {
			// add the local node, since we just entered
			nodeHash.put(m_localNode, m_localNode);
		}

		// rebalance the nodes
		rebalance(availabilityZone, nodeHash.values().toArray(new String[0]), partitionProperties, enableAction);
	}

	void rebalanceRemove(AvailabilityZone availabilityZone, Properties partitionProperties, PartitionManager.EnableAction enableAction) throws HighAvailabilityException {
		if (m_partitionList == null) {
			PartitionBalancer.m_logger.warn("Availability zone {}: has not yet been fully initialized, skipping rebalance", m_name);
			return;
		}
		
		// stagger the nodes, 0-99ms
		shortSleep();

		// determine the nodes involved in the balancer/rebalance
		SortedMap<String, String> nodeHash = new TreeMap<String, String>();

		for (VirtualPartition vp : m_partitionList) {
			Partition p = PartitionManager.getPartition(vp.m_name);
			for (String node : p.getNodeList()) {
				// is this a node in the map and is still running
				if (nodeHash.get(node) == null && (node.equals(m_localNode) || ActiveNode.get(node) != null)) {
					nodeHash.put(node, node);
				}
			}
		}

		// If no live nodes remain in any partition list, firstKey throws. The local node then
		// proceeds with an empty array, and rebalance stops at the no-active-node check.
		try {
			 // On removal, only the surviving node with the lexicographically smallest name
			 // redefines partitions, so the others return.
			 String owningNode = nodeHash.firstKey();
			 if (owningNode.equals(m_localNode) == false) {
				 PartitionBalancer.m_logger.info("Availability zone {}: rebalance will be done on node {} due to node leaving the cluster", m_name, owningNode);
				 return;
			 }
		} catch (NoSuchElementException e) {
			// nodes are empty, this node must be the last one
		}
		PartitionBalancer.m_logger.info("Availability zone {}: rebalance will be done on local node due to node leaving the cluster", m_name);

		// rebalance the nodes
		rebalance(availabilityZone, nodeHash.values().toArray(new String[0]), partitionProperties, enableAction);
	}

	/**
	 * The known node list is passed unfiltered. rebalance drops nodes that are neither local nor
	 * active.
	 */
	void rebalanceAdmin(AvailabilityZone availabilityZone, Properties partitionProperties, PartitionManager.EnableAction enableAction) throws HighAvailabilityException {
		if (m_partitionList == null) {
			PartitionBalancer.m_logger.warn("Availability zone {}: has not yet been fully initialized, skipping rebalance", m_name);
			return;
		}
		
		// stagger the nodes, 0-99ms
		shortSleep();

		// rebalance the nodes
		rebalance(availabilityZone, PartitionBalancer.find(availabilityZone).getKnownNodes(), partitionProperties, enableAction);
	}

	/**
	 * A rebalance already in progress is never restarted on top of itself.
	 */
	void rebalancePartitions(PartitionBalancer pb, NodeAction nodeAction) {
		// do not allow a re-balance on top of a re-balance
		if (pb.isRebalancing() == false) {
			pb.rebalancePartitions(nodeAction);
		}
	}

	/**
	 * This reads the shared PartitionBalancer state with a read lock, not m_rebalancing. It
	 * returns false when the zone or its balancer is missing.
	 */
	boolean isRebalancing() {
		AvailabilityZone zone = AvailabilityZone.get(m_name);
		if (zone == null) {
			return false;
		}

		KeyManager<PartitionBalancer> km = new KeyManager<>();
		// Create the key with the key name
		KeyQuery<PartitionBalancer> kq = km.createKeyQuery(PartitionBalancer.class, "ByAvailabilityZone");
				
		// Look up the item using our key
		KeyFieldValueList fvl = new KeyFieldValueList();
		fvl.add("availabilityZone", zone);
		kq.defineQuery(fvl);
		
		PartitionBalancer pb = kq.getSingleResult(LockMode.READLOCK);
		if (pb == null) {
			return false;
		}
		
		return pb.isRebalancing();
	}

	/**
	 * Returns an empty array before the virtual partitions exist.
	 */
	String[] getPartitions() {
		if (m_partitionList == null) {
			return new String[0];
		}

		ArrayList<String> names = new ArrayList<String>(m_partitionList.size());
		for (VirtualPartition vp : m_partitionList) {
			names.add(vp.m_name);
		}

		return names.toArray(new String[0]);
	}

	/**
	 * De-activates all balancer's partitions.
	 */
	void deactivatePartitions (DynamicDataDistributionPolicy policy) {
		// disable all balancer's local partitions
		for (VirtualPartition vp : m_partitionList) {
			Partition p = PartitionManager.getPartition(vp.m_name);
			p.disable(policy.getpartitionProperties().getDisableAction());
		}
	}

	Report report() {
		if (m_partitionList == null) {
			return new Report(new String[0], new ColumnType[0]);
		}
		int idx = 0;
		long sum = 0;
		long max = Long.MIN_VALUE;
		long min = Long.MAX_VALUE;

		Map<String, Long> nodeHash = new HashMap<>();

		long[] counts = new long[m_partitionList.size()];
		for (VirtualPartition vp : m_partitionList) {
			Partition p = PartitionManager.getPartition(vp.m_name);
			Statistics stats = p.getStatistics();
			// Live objects are creates minus deletes. Example: 10 created and 3 deleted gives 7.
			long count = stats.createCount - stats.deleteCount;
			sum += count;
			if (count > max) {
				max = count;
			}
			if (count < min) {
				min = count;
			}

			// add to the count of the partition's active node
			String activeNode = p.getActiveNode();

			// Per-node totals are summed by each partition's current active node. Replica copies
			// are not counted.
			Long nodeCount = nodeHash.get(activeNode);
			if (nodeCount == null) {
				nodeHash.put(activeNode, count);
			} else {
				nodeHash.put(activeNode, count + nodeCount);
			}
			
			counts[idx++] = count;
		}

		// calculate the standard deviation
		double average = (double) sum / m_partitionList.size();
		double sd = 0;
		idx = 0;
		for (VirtualPartition vp : m_partitionList) {
			sd = sd + Math.pow(counts[idx++] - average, 2);
		}
		// The population standard deviation is used, dividing by the number of partitions.
		double standardDeviation = Math.sqrt(sd/ (double) m_partitionList.size());

		String[] columnNames = {
				"Name",
				"Rebalancing State",
				"Average Number of Objects", 
				"Maximum Number of Objects", 
				"Minimum Number of Objects",
				"Standard deviation",
				"Per-Node Counts"
		};

		ColumnType[] columnTypes = {
				ColumnType.STRING,
				ColumnType.STRING,
				ColumnType.DOUBLE,
				ColumnType.LONG,
				ColumnType.LONG,
				ColumnType.DOUBLE,
				ColumnType.STRING
		};

		Report report = new Report(columnNames, columnTypes);

		String[] row = new String[columnNames.length];

		idx = 0;
		row[idx++] = m_name;
		row[idx++] = m_rebalancing ? "running"  : "idle";
		row[idx++] = String.valueOf(average);
		row[idx++] = String.valueOf(max);
		row[idx++] = String.valueOf(min);
		row[idx++] = String.valueOf(standardDeviation);

		StringBuilder sb = new StringBuilder();

		for (String node : nodeHash.keySet()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(node);
			sb.append(":");
			sb.append(nodeHash.get(node).toString());
		}
		row[idx] = sb.toString();

		report.addRow(row);

		return report;
	}
	
	// create the consistent hash balancer for an availability zone
	static void create(PartitionBalancer pb, AvailabilityZone availabilityZone) throws HighAvailabilityException {
		// The balancer is placed in the map before initialize runs, so get finds it even when
		// initialize returns early.
		DynamicDataDistributionPolicy policy = (DynamicDataDistributionPolicy) availabilityZone.getDataDistributionPolicy();

		// create a balancer instance for this availability zone
		ConsistentHashBalancer balancer = new ConsistentHashBalancer(availabilityZone.getName(), (int) policy.getNumberOfPartitions(), (int) policy.getNumberOfClones());

		PartitionBalancer.m_logger.debug("putting {} in hash", balancer.m_name);
		m_balancerHash.put(balancer.m_name, balancer);
		
		// set ups all the partitions
		balancer.initialize(pb, availabilityZone, policy);
	}

	static VirtualPartition getPartition(String name, byte[] keyData, int keyLen) {
		// get the balancer for this availability zone
		ConsistentHashBalancer balancer = get(name);
		// m_partitionHash is null until initialize creates virtual partitions, which never happens
		// on a node outside the zone's node types. Otherwise the key's hash picks a virtual
		// partition on the ring.
		if (balancer == null || balancer.m_partitionHash == null) {
			// no entry found
			return null;
		}

		// balance this key across virtual nodes
		return balancer.m_partitionHash.get(MurmurHash3.hash(keyData, keyLen));			
	}
	
	static ConsistentHashBalancer get(String name) {
		// get the balancer for this availability zone
		ConsistentHashBalancer balancer = m_balancerHash.get(name);
		if (balancer == null) {
			// check to see if its defined
			AvailabilityZone zone = AvailabilityZone.get(name);
			if (zone != null) {
				// validate the balancer exist in this process
				PartitionBalancer pb = PartitionBalancer.find(zone);
				// A failure to create is swallowed, and the map is read again. The result is
				// whatever create managed to insert, or null.
				try {
					if (pb != null) {
						ConsistentHashBalancer.create(pb, zone);
					}
				} catch (HighAvailabilityException e) {
				}

				balancer = m_balancerHash.get(name);
			}
		}
		
		return balancer;
	}

	final String m_name;
	final int m_numberOfPartitions;
	final int m_numberOfClones;

	// consistent hash point at virtual partitions
	ConsistentHash<VirtualPartition> m_partitionHash; 
	// list of virtual partition, will be smaller than the hash due to cloning
	ArrayList<VirtualPartition> m_partitionList;

	// partition properties
    Properties m_properties;

	// whether re-balancing is running or not
	boolean m_rebalancing;

	private void initialize(PartitionBalancer pb, AvailabilityZone zone, DynamicDataDistributionPolicy policy) {
    	// We just added ourselves, validate if we need to be part of this balance and rebalance
		// determine whether we are to be the active node for partitions or backup node for the client.  Otherwise ignore, this can't be both
		boolean activeNode = isActiveNode(policy, m_localNode);
    	boolean backupNode = isBackupNode(policy, m_localNode);
    	// A node with no PRIMARY or BACKUP type takes no part. m_partitionList stays null, so the
    	// rebalance methods warn and skip, and getPartitions returns an empty array.
    	if (activeNode == false && backupNode == false) {
    		return;
    	}    	

    	// create our virtual balancer node definition
    	createVirtualPartitions();

    	// create the partition properties
		m_properties = new Properties();
		PartitionProperties p = policy.getpartitionProperties();
		m_properties.setNumberOfThreads(p.getNumberOfThreads());
		m_properties.setRemoteEnableAction(p.getRemoteEnableAction());
		m_properties.setObjectsLockedPerTransaction(p.getObjectsLockedPerTransaction());
		m_properties.forceReplication(p.getForceReplication());
		m_properties.broadcastUpdates(policy.getBroadcastUpdates());
		m_properties.setForeignAudit(Properties.ForeignAudit.IGNORE_NODE_LIST);
		
    	// search other active nodes to see if they have existing expected partitions
    	RemotePartition[] remotePartitions = null;
    	// Stops at the first remote node whose view yields a full set of virtual partitions. With
    	// no such node, remotePartitions stays null and all partitions are created locally.
    	for (String remoteNode : ActiveNode.getAll()) {
    		remotePartitions = searchForPartitions(remoteNode);
    		if (remotePartitions != null && remotePartitions.length > 0) {
    			break;
    		}
    	}
    
    	// A node configured as PRIMARY takes the active path even when it could also be treated as
    	// a backup.
    	if (activeNode == true) {
    		// active node recovery/update
    		addActiveNode(pb, policy, remotePartitions);
    	} else {
    		// backup node create/update
    		assert backupNode == true;
    		addBackupNode(pb, policy, remotePartitions);
    	}
	}

	/**
	 * Counts how often a node appears as active or replica in the dump output.
	 */
	private static class NodeCardinality {
		String node;
		int nodeCount;
		int activeCount;
		int replicaCount;
		NodeCardinality(String node, int nodeCount) { 
			this.node = node;
			activeCount = 0;
			replicaCount = 0;
			this.nodeCount = nodeCount;
		}
		
		void increment(int idx) {
			// j is the position in the flat list. The first slot of each block counts as active
			// and the others as replicas. Example: with width 3, slots 0 and 3 are active, while
			// 1, 2, 4 and 5 are replicas.
			if ((idx % nodeCount) == 0) {
				activeCount++;
			} else {
				replicaCount++;
			}
		}
	}
	
	private String dump(String[] nodeNameList, int nodeCount) {
	 	SortedMap<String, NodeCardinality> sortedMap = new TreeMap<String, NodeCardinality>();

	 	StringBuilder sb = new StringBuilder();
	 	
	 	sb.append('\n');
		int n = 0;
		for (int i = 0; i < nodeNameList.length; i += nodeCount) {
			StringBuilder nodes = new StringBuilder();
			for (int j = i; j < (i + nodeCount); j++) {
				if (nodeNameList[j] != null) {
					nodes.append(nodeNameList[j]);
					NodeCardinality nc = sortedMap.get(nodeNameList[j]);
					if (nc == null) {
						nc = new NodeCardinality(nodeNameList[j], nodeCount);
						nc.increment(j);
						sortedMap.put(nc.node, nc);
					} else {
						nc.increment(j);
					}
				}
			}
			sb.append(nodes.toString());
			for (int j = nodes.toString().length(); j < nodeCount; j++) {
				sb.append(' ');
			}
			sb.append('|');
			// A line break follows every 18th block.
			if (n++ > 16) {
				sb.append('\n');
				n = 0;
			}
		}
		
		sb.append('\n');
	 	
	 	for (NodeCardinality nc : sortedMap.values()) {
	 		sb.append("node = ");
	 		sb.append(nc.node);
	 		sb.append(", activeCount = ");
	 		sb.append(String.valueOf(nc.activeCount));
	 		sb.append(", replicaCount = ");
	 		sb.append(String.valueOf(nc.replicaCount));
	 		sb.append(", totalCount = ");
	 		sb.append(String.valueOf(nc.activeCount + nc.replicaCount));
	 		sb.append('\n');
	 	}
	 	
	 	return sb.toString();
	}
	
	/**
	 * Every node runs the same computation from the same inputs. The seeded shuffles then give
	 * every node the same node-to-partition layout without messaging. This only holds while the
	 * nodes array is in the same order on every node and m_random is called in the same sequence
	 * before and during distributeNodes.
	 */
	private void rebalance(AvailabilityZone availabilityZone, String[] nodes, Properties partitionProperties, PartitionManager.EnableAction enableAction) throws HighAvailabilityException {

		// use the availability zone for the seed so all nodes rebalance identically		
		m_random.setSeed(availabilityZone.getName().hashCode());

	    // The seed is set just above from the zone name's hashCode, so all nodes start from the
	    // same random sequence. Any added call on m_random before the two distributeNodes calls
	    // would shift every later choice.
	    DynamicDataDistributionPolicy policy = (DynamicDataDistributionPolicy) availabilityZone.getDataDistributionPolicy();

		// get the replica count for PRIMARY nodes
		int activeReplicaCount = (int) policy.getNumberOfReplicas(RegionType.PRIMARY);
		ReplicationType activeReplicationType = policy.getReplicationType(RegionType.PRIMARY);

		// get the replica count for BACKUP nodes
		int backupReplicaCount = (int) policy.getNumberOfReplicas(RegionType.BACKUP);
		ReplicationType backupReplicationType = policy.getReplicationType(RegionType.BACKUP);

		// separate out the nodes that are active
		ArrayList<String> activeNodes = new ArrayList<String>(nodes.length);
		ArrayList<String> backupNodes = new ArrayList<String>(nodes.length);
		
		for (String node : nodes) {
			// The node passed in may have left since the list was built.
			if (node.equals(m_localNode) || ActiveNode.get(node) != null) {
				// A node with no configured type counts as PRIMARY here.
				if (policy.getNodeType(node) == null || isActiveNode(policy, node)) {
					// no explicit node type is assumed PRIMARY
					activeNodes.add(node);
				} else {
					// PRIMARY vs BACKUP validated by the getNodeType()
					assert (isBackupNode(policy, node));
					backupNodes.add(node);
				}
			}
		} 
		
		// Without an active node no partition can be placed.
		if (activeNodes.size() == 0) {
			// we hit zero active nodes, so we no longer do the rebalance on this node
			PartitionBalancer.m_logger.warn("Availability zone {}: no active node remain, skipping rebalance", m_name);
			return;
		}
		// The whole rebalance is abandoned if the node is stopping or any partition still
		// references a node without an ActiveNode record. waitForNode is false, so this check
		// never blocks.
		for (VirtualPartition vp : m_partitionList) {
			if (canDefinePartition(m_name, vp.m_name, false) == false){
				PartitionBalancer.m_logger.info("Availability zone {}: Re-defining partitions skipped due to failover pending.",m_name);
				return;
			}
		}
		
		// find a unique set of Active nodes for each virtual partition
		int totalActiveNodes = activeReplicaCount + 1;
		// The layout is flat, with one block of totalActiveNodes slots per virtual partition. Slot
		// 0 of a block is the active node and the rest are its replicas. Example: 4 partitions
		// with 1 replica gives 8 slots, and partition 2 uses slots 4 and 5.
		String[] activeNodeNameList = new String[m_partitionList.size() * totalActiveNodes];
		
		distributeNodes(activeNodes.toArray(new String[0]), totalActiveNodes, activeNodeNameList);
		
		if (PartitionBalancer.m_logger.isDebugEnabled()) {
			PartitionBalancer.m_logger.debug(dump(activeNodeNameList, totalActiveNodes));
		}

		// if there is less active replica nodes that minimum, the rebalance will just use what it can
		int numActiveReplicas = Math.min(activeReplicaCount, activeNodes.size() - 1);
		assert(numActiveReplicas >= 0);

		// find a unique set of replica nodes for each virtual partition based on the number of replicas
		String[] backupNodeNameList = null;
		if (backupReplicaCount > 0) {
			backupNodeNameList = new String[m_partitionList.size() * backupReplicaCount];
			distributeNodes(backupNodes.toArray(new String[0]), backupReplicaCount, backupNodeNameList);

			if (PartitionBalancer.m_logger.isDebugEnabled()) {
				PartitionBalancer.m_logger.debug(dump(backupNodeNameList, backupReplicaCount));
			}
		}

		// if there is less backup replica nodes that minimum, the rebalance will just use what it can
		int numBackupReplicas = Math.min(backupReplicaCount, backupNodes.size());

		int aidx = 0;
		int bidx = 0;
		ArrayList<Thread> threads = new ArrayList<Thread>();

		for (final VirtualPartition vp : m_partitionList) {

			final String activeNode = activeNodeNameList[aidx++];

			// create the new replica array
			final ReplicaNode[] replicas = new ReplicaNode[numActiveReplicas + numBackupReplicas];
			for (int i = 0; i < numActiveReplicas; i++) {
				replicas[i] = new ReplicaNode(activeNodeNameList[aidx + i], activeReplicationType);
			}
			// The index moves by the full block width, not by the number of replicas used, so the
			// next partition starts at its block boundary. aidx++ above already consumed slot 0.
			// Example: with width 3, partition 0 reads 0..2 and partition 1 starts at 3.
			aidx += activeReplicaCount;

			// create the new backup replica array
			for (int i = 0; i < numBackupReplicas; i++) {
				// backupNodeNameList is only allocated when backupReplicaCount > 0. When it is 0,
				// numBackupReplicas is also 0, so this loop never reads the null list.
				replicas[i + numActiveReplicas] = new ReplicaNode(backupNodeNameList[bidx + i], backupReplicationType);
			}
			// Backup blocks are backupReplicaCount wide, matching how distributeNodes filled them.
			bidx += backupReplicaCount;

			// Only partitions whose placement or properties differ are redefined. Partitions that
			// reference a dead node are also left alone, since partitionChanged returns false for
			// them.
			if (partitionChanged(vp.m_name, partitionProperties, activeNode, replicas)) {
				
				if (PartitionBalancer.m_logger.isDebugEnabled()) {
					try {
						Partition p = PartitionManager.getPartition(vp.m_name);
						PartitionBalancer.m_logger.debug("Rebalance: Defining partition {}, old nodes {}", p.getName(), String.join(",", p.getNodeList()));
					} catch (PartitionNotFound e) {
						;
					}
					String n = activeNode;
					for (ReplicaNode rn : replicas) {
						n += ("," + rn.getNodeName());
					}
					PartitionBalancer.m_logger.debug("Rebalance: Defining partition {}, new nodes {}", vp.m_name, n);
				}

				Thread t = new Thread (new Runnable() {
					public void run () { 
						new Transaction("Enable partition " + vp.m_name) {
							protected void run() throws Rollback {
								// The same check is repeated inside the transaction because node
								// state can change between the earlier pass and when this thread
								// runs.
								if (canDefinePartition(m_name, vp.m_name, false) == false){
									PartitionBalancer.m_logger.info("Availability zone {}: Re-defining partition {} skipped due to failover pending.",m_name, vp.m_name);
									return;
								}
								PartitionBalancer.m_logger.debug("Rebalance: Enabling partition {}", vp.m_name);
								PartitionManager.definePartition(vp.m_name, partitionProperties, activeNode, replicas);
								PartitionManager.getPartition(vp.m_name).enable(enableAction);
							}
						}.execute();
					}
				});
				threads.add(t);
			}
		} 

		// Each thread is started and joined before the next one starts. Partitions are therefore
		// redefined one at a time, each in its own transaction. An interrupt while joining skips
		// only the wait for that thread.
		for (Thread t : threads) {
			try {
				t.start();
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	private int[] getRandomArray(int length) {
		int[] indexes = new int[length];
		for (int i = 0; i < length; i++) {
			indexes[i] = i;
		}

		// shuffle the array which we can used consistently across all the nodes
		for (int i = length - 1; i > 0; i--) {
			// Fisher-Yates shuffle. The number of nextInt calls depends only on length, so the
			// same seed and node count give the same permutation on every node.
			int ridx = m_random.nextInt(i + 1);
			int tmp = indexes[ridx];
			indexes[ridx] = indexes[i];
			indexes[i] = tmp;
		}

		return indexes;
	}
	
	private void distributeNodes(String[] nodes, int nodeCount, String[] nodeNameList) {
		// A block gets at most as many nodes as exist. Remaining slots in each block stay null,
		// and with no nodes nothing is written.
		int actualCount = Math.min(nodes.length, nodeCount);

		// Each block draws a fresh permutation. Nodes within one block are therefore distinct,
		// while different partitions get different active nodes.
		for (int i = 0; i < nodeNameList.length; i += nodeCount) {
			// random nodes that are used, fisher-Yates Shuffle Algorithm
			int[] indexes = getRandomArray(nodes.length);
			
			for (int n = 0; n < actualCount; n++) {
				nodeNameList[i + n] = nodes[indexes[n]];
			}
		}
	}

	private boolean isActiveNode(DynamicDataDistributionPolicy policy, String node) {
		RegionType type = policy.getNodeType(node);
		if (type != null) {
			if (type.equals(RegionType.PRIMARY)) {
				// active node
				return true;
			}
		}
		return false;
	}

	private boolean isBackupNode(DynamicDataDistributionPolicy policy, String node) {
		RegionType type = policy.getNodeType(node);
		if (type != null) {
			if (type.equals(RegionType.BACKUP)) {
				// backup node
				return true;
			}
		}
		return false;
	}

	// create all the virtual partitions for this balancer 	  
	private void createVirtualPartitions() {
		// Partition names are "<zone>_VP_<i>". Example: zone z1 with 3 partitions gives z1_VP_0
		// through z1_VP_2. Every node must build the same names and clone count so the ring maps
		// keys identically.
		m_partitionHash = new ConsistentHash<VirtualPartition>(m_numberOfClones);
		m_partitionList = new ArrayList<VirtualPartition>(m_numberOfPartitions);
		String vname = m_name;
		vname += "_VP_";
		for (int i = 0; i < m_numberOfPartitions; i++) {
			VirtualPartition vpartition = new VirtualPartition(vname + i);
			m_partitionHash.add(vpartition);
			m_partitionList.add(vpartition);
		}
	}

	// search for the balancer's partitions as known from a remote node
	private RemotePartition[] searchForPartitions(String remoteNode) {
		RemotePartition[] remotePartitions = null;

		try {
			// The returned value is not kept. The partitions are then read back by name. If any
			// virtual partition is still unknown, the whole search yields null.
			PartitionManager.getRemotePartitions(remoteNode);
		} catch (ResourceUnavailableException e) {
			return null;
		}

		remotePartitions = new RemotePartition[m_partitionList.size()];
		try {
			int ridx = 0;
			// examine all the virtual partitions
			for (VirtualPartition vp : m_partitionList) {
				Partition p = PartitionManager.getPartition(vp.m_name);
				remotePartitions[ridx++] = new RemotePartition(vp.m_name, p.getNodeList());
			}
		} catch (PartitionNotFound e) {
			remotePartitions = null;
		}

		return remotePartitions;
	}

	private void addActiveNode(PartitionBalancer pb, DynamicDataDistributionPolicy policy, RemotePartition[] remotePartitions) {
		ReplicationType replicationType = policy.getReplicationType(RegionType.PRIMARY);

		if (remotePartitions != null && remotePartitions.length > 0) {
			for (RemotePartition rp : remotePartitions) {
				// waitForNode is true here, so this may block on each live remote node. One
				// partition with a missing node aborts recovery of all of them.
				if (canDefinePartition(m_name, rp.m_name, true) == false){
					PartitionBalancer.m_logger.info("Availability zone {}: Re-defining partitions skipped due to failover pending.",m_name);
					return;
				}
			}
			for (RemotePartition rp : remotePartitions) {
				// what is active and who are the replicas
				List<String> replicaList = new ArrayList<String>();

				for (int i = 0; i < rp.m_nodes.length; i++) {
					// The old node order is kept, with dead nodes dropped. The first survivor
					// becomes active and the rest stay replicas in their previous order.
					if (rp.m_nodes[i].equals(m_localNode) || ActiveNode.get(rp.m_nodes[i]) != null) {
						// we have confirmed the node is still running
						replicaList.add(rp.m_nodes[i]);
					} else {
						// a remote node is not ready, this still didn't finish properly so we can't dynamically discover its state
						// and rebalance needs to be run to redefine the partition
						// remote nodes that failed to terminate gracefully cannot be used
					}
				}

				if (replicaList.size() == 0) {
					// all nodes have left and none are valid for this partition
					PartitionBalancer.m_logger.warn("Availability zone {}: Re-defining partition {} failed due to remote node not yet ready.  Processing will continue.", m_name, rp.m_name);
				} else {
					// get the active node
					String activeNode = replicaList.get(0);

					// create the new replica array
					int numReplicas = replicaList.size() - 1;
					// Example: old list a,b,c with b gone gives active a and one replica c.
					ReplicaNode[] replicas = new ReplicaNode[numReplicas];
					for (int i = 0; i < numReplicas; i++) {
						replicas[i] = new ReplicaNode(replicaList.get(i + 1), replicationType);
					}

					if (PartitionBalancer.m_logger.isDebugEnabled()) {
						try {
							Partition p = PartitionManager.getPartition(rp.m_name);
							PartitionBalancer.m_logger.debug("AddActiveNode: Defining partition {}, old nodes {}", p.getName(), String.join(",", p.getNodeList()));
						} catch (PartitionNotFound e) {
							;
						}
						
						String n = activeNode;
						for (ReplicaNode rn : replicas) {
							n += ("," + rn.getNodeName());
						}
						PartitionBalancer.m_logger.debug("AddActiveNode: Defining partition {}, new nodes {}", rp.m_name, n);
					}

					// re-define the remote partition with our properties just in case we are the only ones left
					PartitionManager.definePartition(rp.m_name, m_properties, activeNode, replicas);
					PartitionManager.getPartition(rp.m_name).enable(policy.getpartitionProperties().getEnableAction());					
				}
			}

			PartitionBalancer.m_logger.debug("defined/enabled {} ACTIVE remote partitions for availability zone {}", remotePartitions.length, m_name);

			// Recovery keeps the old placement first, then asks for a rebalance unless one is
			// already running.
			rebalancePartitions(pb, NodeAction.ADD_NODE);
		} else {
			// no available remote partitions, create all the local partitions
			for (VirtualPartition vp : m_partitionList) {
				// re-create the partition with our properties
				if (PartitionBalancer.m_logger.isDebugEnabled()) {
					try {
						Partition p = PartitionManager.getPartition(vp.m_name);
						PartitionBalancer.m_logger.debug("AddActiveNode: Defining partition {}, old nodes {}", p.getName(), String.join(",", p.getNodeList()));
					} catch (PartitionNotFound e) {
						;
					}
					
					String n = m_localNode;
					PartitionBalancer.m_logger.debug("AddActiveNode: Defining partition {}, new nodes {}", vp.m_name, n);
				}
				// With no remote partitions found, the local node becomes active for every
				// partition and has no replicas.
				PartitionManager.definePartition(vp.m_name, m_properties, m_localNode, null);
				PartitionManager.getPartition(vp.m_name).enable(policy.getpartitionProperties().getEnableAction());
			}

			PartitionBalancer.m_logger.debug("defined/enabled {} ACTIVE local partitions for availability zone {}", m_partitionList.size(), m_name);
		}
	}

	private void addBackupNode(PartitionBalancer pb, DynamicDataDistributionPolicy policy, RemotePartition[] remotePartitions) {
		ReplicationType replicationType = policy.getReplicationType(RegionType.BACKUP);

		if (remotePartitions != null && remotePartitions.length > 0) {
			for (RemotePartition rp : remotePartitions) {
				List<String> replicaList = new ArrayList<String>();

				for (int i = 0; i < rp.m_nodes.length; i++) {
					if (rp.m_nodes[i].equals(m_localNode) || ActiveNode.get(rp.m_nodes[i]) != null) {
						// we have confirmed the node is still running
						replicaList.add(rp.m_nodes[i]);
					} else {
						// a remote node is not ready, this still didn't finish properly so we can't dynamically discover its state
						// and rebalance needs to be run to redefine the partition
						// remote nodes that failed to terminate gracefully cannot be used
					}
				}

				if (replicaList.size() == 0) {
					// all nodes have left and none are valid for this partition
					PartitionBalancer.m_logger.warn("Availability zone {}: Re-defining partition {} failed due to remote node not yet ready.  Processing will continue.", m_name, rp.m_name);
					continue;
				}

				// get the active node
				String activeNode = replicaList.get(0);

				// create the new replica array
				int numReplicas = replicaList.size() - 1;
				ReplicaNode[] replicas = new ReplicaNode[numReplicas];
				for (int i = 0; i < numReplicas; i++) {
					replicas[i] = new ReplicaNode(replicaList.get(i + 1), replicationType);
				}

				if (PartitionBalancer.m_logger.isDebugEnabled()) {
					try {
						Partition p = PartitionManager.getPartition(rp.m_name);
						PartitionBalancer.m_logger.debug("AddBackupNode: Defining partition {}, old nodes {}", p.getName(), String.join(",", p.getNodeList()));
					} catch (PartitionNotFound e) {
						;
					}
					String n = activeNode;
					for (ReplicaNode rn : replicas) {
						n += ("," + rn.getNodeName());
					}
					PartitionBalancer.m_logger.debug("AddBackupNode: Defining partition {}, new nodes {}", rp.m_name, n);
				}
				
				// re-define the remote partition with our properties just in case we are the only ones left
				PartitionManager.definePartition(rp.m_name, m_properties, activeNode, replicas);
				PartitionManager.getPartition(rp.m_name).enable(policy.getpartitionProperties().getEnableAction());
				
			}
			PartitionBalancer.m_logger.debug("defined/enabled {} BACKUP remote partitions for availability zone {}", remotePartitions.length, m_name);

			// As with active nodes, a rebalance follows recovery unless one is already running.
			rebalancePartitions(pb, NodeAction.ADD_NODE);
		} else {
			// no available remote partitions, create all the local partitions
			for (VirtualPartition vp : m_partitionList) {
				// re-create the partition with our properties
				if (PartitionBalancer.m_logger.isDebugEnabled()) {
					try {
						Partition p = PartitionManager.getPartition(vp.m_name);
						PartitionBalancer.m_logger.debug("AddBackupNode: Defining partition {}, old nodes {}", p.getName(), String.join(",", p.getNodeList()));
					} catch (PartitionNotFound e) {
						;
					}
					String n = m_localNode;
					PartitionBalancer.m_logger.debug("AddBackupNode: Defining partition {}, new nodes {}", vp.m_name, n);
				}
				PartitionManager.definePartition(vp.m_name, m_properties, m_localNode, null);
				PartitionManager.getPartition(vp.m_name).enable(policy.getpartitionProperties().getEnableAction());				
			}
			PartitionBalancer.m_logger.debug("defined/enabled {} BACKUP local partitions for availability zone {}", m_partitionList.size(), m_name);
		}
	}

	/**
	 * Returns true when the partition is unknown, when its active node differs, or when the
	 * replicas differ by position in name or replication type. It also returns true when any of
	 * the listed properties differ. Replica order matters: the same nodes in a different order
	 * count as a change.
	 */
	private boolean partitionChanged(String partitionName, Properties properties, String activeNode, ReplicaNode[] replicas) {
		try {
			Partition oldPartition = PartitionManager.getPartition(partitionName);

			// Any old node that is neither local nor active makes this return false immediately,
			// before anything else is compared.
			for (String oldNode :  oldPartition.getNodeList()) {
				if (oldNode.equals(m_localNode) || ActiveNode.get(oldNode) != null) {
					
				} else {
					// Rebalancing makes no sense if you have a partition to a remote node that died, we really need to remake
					// the partition to try and resurrect it.
					return false;
				}
			}

			if (oldPartition.getActiveNode().equals(activeNode) == false) {
				return true;
			}

			if (oldPartition.getReplicaNodes().length != replicas.length) {
				// different number of replicas, so we change
				return true;
			}

			for (int i = 0; i < replicas.length; i++) {
				// compare each replica
				if (oldPartition.getReplicaNode(i).getNodeName().equals(replicas[i].getNodeName()) == false) {
					return true;
				}
				if (oldPartition.getReplicaNode(i).getReplicationType() != replicas[i].getReplicationType()) {
					// replication type changed
					return true;
				}
			}
			
			// don't compare the create preference, this will lead to always just recreating all the partitions
			if (oldPartition.getProperties().getBroadcastUpdates() != properties.getBroadcastUpdates()) {
				return true;
			}
			if (oldPartition.getProperties().getForceReplication() != properties.getForceReplication()) {
				return true;
			}
			if (oldPartition.getProperties().getForeignAudit() != properties.getForeignAudit()) {
				return true;
			}
			if (oldPartition.getProperties().getNumberOfThreads() != properties.getNumberOfThreads()) {
				return true;
			}
			if (oldPartition.getProperties().getObjectsLockedPerTransaction() != properties.getObjectsLockedPerTransaction()) {
				return true;
			}			
			if (oldPartition.getProperties().getRemoteEnableAction() != properties.getRemoteEnableAction()) {
				return true;
			}
			if (oldPartition.getProperties().getReplicaAudit()  != properties.getReplicaAudit() ) {
				return true;
			}
			if (oldPartition.getProperties().getRestoreFromNode()  != properties.getRestoreFromNode() ) {
				return true;
			}

		} catch (PartitionNotFound e) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns false if the engine is stopping, or if any non-local node of the partition lacks an
	 * ActiveNode record. With waitForNode set, it blocks on each live remote node in turn. All
	 * nodes are checked, so every missing one is logged.
	 */
	private static boolean canDefinePartition(String availabilityZoneName, String partitionName,boolean waitForNode) {
		if (EngineServices.isStopping() == true){
			PartitionBalancer.m_logger.debug("Availability zone {}: Partition {}: node is stopping", availabilityZoneName, partitionName);
			return false;
		}
	
		boolean failoverfinished = true;
		for (String remoteNode :  PartitionManager.getPartition(partitionName).getNodeList()) {		
			if (remoteNode.equals(m_localNode)==false){
				if (ActiveNode.get(remoteNode) == null) {
					PartitionBalancer.m_logger.debug("Availability zone {}: Partition {}: references node {} which is not available", availabilityZoneName,partitionName, remoteNode);
					failoverfinished = false;
				}else if (waitForNode==true){
					try{PartitionManager.waitForNode(remoteNode);} 
					catch(ResourceUnavailableException e){
						PartitionBalancer.m_logger.debug("Availability zone {}: Partition {}: references node {} which is not available", availabilityZoneName, partitionName,remoteNode);
						failoverfinished = false;	
						//In the situation that a node leaves the cluster, the node will remain in the 
						//active node if the monitor node is still alive.  Deletion allows waitForNode to be able to 
						//leave early when the monitor node dies.
						ActiveNode node=ActiveNode.get(remoteNode);
						// The record may already have been removed elsewhere.
						if (node!=null){
							ManagedObject.delete(node);
						}
					}
				}
			}
		}
		return failoverfinished;
	}
}
