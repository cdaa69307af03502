package coreservices.viwi;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.models.BackendTransaction;
import coreservices.models.converters.BackendTransactionConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;
import viwi.servicemanagement.v3_0_0.ServiceManagement;
import viwi.servicemanagement.v3_0_0.models.ConnectionState;
import viwi.servicemanagement.v3_0_0.models.ConnectionStateObject;
import viwi.servicemanagement.v3_0_0.models.HttpOperationTypeObject;
import viwi.servicemanagement.v3_0_0.models.MqttOperationTypeObject;
import viwi.servicemanagement.v3_0_0.models.TransactionActivationTypeObject;
import viwi.servicemanagement.v3_0_0.models.TransactionTypeObject;

/**
 * This class provides methods to access {@link viwi.servicemanagement.v3_0_0} resources.
 */

public class ViwiServiceServiceManagementDataV3_0_0 extends Observable {
	private static final String LOG_TAG = ViwiServiceServiceManagementDataV3_0_0.class.getSimpleName();
	private static final String VIWI_TRANSACTION_TYPES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_TRANSACTION_TYPE);
	private static final String VIWI_HTTP_OPERATION_TYPES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_HTTP_OPERATION_TYPE);
	private static final String VIWI_MQTT_OPERATION_TYPES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_MQTT_OPERATION_TYPE);
	private static final String VIWI_CONNECTION_STATES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_CONNECTION_STATE);
	private static final String VIWI_TRANSACTION_ACTIVATION_TYPES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE);

	/**
	 * Each resource type has its own namespace, derived from the root UUID and the service id
	 * followed by the resource id. The same name therefore gets a different id in each type. These
	 * fields call ServiceManagement.getInstance() when the class loads.
	 */
	private static final UUID NAMESPACE_TRANSACTION_TYPES =
			ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ViwiResource.CSM_TRANSACTION_TYPE.getResourceId());

	private static final UUID NAMESPACE_TRANSACTION_ACTIVATION_TYPES =
			ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ViwiResource.CSM_TRANSACTION_ACTIVATION_TYPE.getResourceId());

	private static final UUID NAMESPACE_HTTP_OPERATION_TYPES =
			ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ViwiResource.CSM_HTTP_OPERATION_TYPE.getResourceId());

	private static final UUID NAMESPACE_MQTT_OPERATION_TYPES =
			ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ViwiResource.CSM_MQTT_OPERATION_TYPE.getResourceId());

	private static final UUID NAMESPACE_CONNECTION_STATE_OBJECT =
			ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, ServiceManagement.getInstance().getServiceId() + ViwiResource.CSM_CONNECTION_STATE.getResourceId());

	public static final String CONNECTION_STATE_NAME_B2B = "b2b";
	public static final String CONNECTION_STATE_NAME_B2C = "b2c";

	private static ViwiServiceServiceManagementDataV3_0_0 instance; // Singleton instance
	private final Map<String, TransactionTypeObject> mTransactionTypeObjectMap = new ConcurrentHashMap<>();
	private final Map<String, HttpOperationTypeObject> mHttpOperationTypeObjectMap = new ConcurrentHashMap<>();
	private final Map<String, MqttOperationTypeObject> mMqttOperationTypeObjectMap = new ConcurrentHashMap<>();
	private final Map<String, TransactionActivationTypeObject> mTransactionActivationTypeObjectMap = new ConcurrentHashMap<>();
	private final Map<String, ConnectionStateObject> mConnectionStateObjectMap = new ConcurrentHashMap<>();

	private IConfigurationManagerIntern mConfigManager;
	private ViwiServiceServiceManagementConnectionState mServiceManagementDataConnectionState;

	/**
	 * Returns the {@link ViwiServiceServiceManagementDataV3_0_0} singleton.
	 *
	 * @return the {@link ViwiServiceServiceManagementDataV3_0_0} singleton.
	 */
	public static synchronized ViwiServiceServiceManagementDataV3_0_0 getInstance() {
		// The method is synchronized, so concurrent first calls create only one instance.
		if (instance == null) {
			instance = new ViwiServiceServiceManagementDataV3_0_0();
		}
		return instance;
	}

	/**
	 * Returns the {@link ViwiServiceServiceManagementDataV3_0_0} object map
	 * containing {@link TransactionTypeObject} values.
	 *
	 * @return The {@link TransactionTypeObject} object map.
	 */
	public Map<String, TransactionTypeObject> getTransactionTypeObjectMap() {
		// This returns the live map rather than a copy, so callers see later reloads and any
		// change they make affects this instance.
		return mTransactionTypeObjectMap;
	}

	/**
	 * Returns the {@link ViwiServiceServiceManagementDataV3_0_0} object map
	 * containing {@link HttpOperationTypeObject} values.
	 *
	 * @return The {@link HttpOperationTypeObject} object map.
	 */
	public Map<String, HttpOperationTypeObject> getHttpOperationTypeObjectMap() {
		return mHttpOperationTypeObjectMap;
	}

	/**
	 * Returns the {@link ViwiServiceServiceManagementDataV3_0_0} object map
	 * containing {@link MqttOperationTypeObject} values.
	 *
	 * @return The {@link MqttOperationTypeObject} object map.
	 */
	public Map<String, MqttOperationTypeObject> getMqttOperationTypeObjectMap() {
		return mMqttOperationTypeObjectMap;
	}

	/**
	 * Returns the {@link ViwiServiceServiceManagementDataV3_0_0} object map
	 * containing {@link TransactionActivationTypeObject} values.
	 *
	 * @return The {@link TransactionActivationTypeObject} object map.
	 */
	public Map<String, TransactionActivationTypeObject> getTransactionActivationTypeObjectMap() {
		return mTransactionActivationTypeObjectMap;
	}

	/**
	 * Returns the {@link ViwiServiceServiceManagementDataV3_0_0} object map
	 * containing {@link ConnectionStateObject} values.
	 *
	 * @return The {@link ConnectionStateObject} object map.
	 */
	public Map<String, ConnectionStateObject> getConnectionStateTypeObjectMap() {
		return mConnectionStateObjectMap;
	}

	/**
	 * Searches for a {@link TransactionTypeObject} in the object map and returns it.
	 *
	 * @param uuid The id of the object to search for.
	 * @return The searched object.
	 */
	public TransactionTypeObject getTransactionTypeObject(final String uuid) {
		// A null id returns null without a lookup, since ConcurrentHashMap does not accept null
		// keys.
		return uuid != null ? mTransactionTypeObjectMap.get(uuid) : null;
	}

	/**
	 * Searches for a {@link HttpOperationTypeObject} in the object map and returns it.
	 *
	 * @param uuid The id of the object to search for.
	 * @return The searched object.
	 */
	public HttpOperationTypeObject getHttpOperationTypeObject(final String uuid) {
		return uuid != null ? mHttpOperationTypeObjectMap.get(uuid) : null;
	}

	/**
	 * Searches for a {@link MqttOperationTypeObject} in the object map and returns it.
	 *
	 * @param uuid The id of the object to search for.
	 * @return The searched object.
	 */
	public MqttOperationTypeObject getMqttOperationTypeObject(final String uuid) {
		return uuid != null ? mMqttOperationTypeObjectMap.get(uuid) : null;
	}

	/**
	 * Searches for a {@link TransactionActivationTypeObject} in the object map and returns it.
	 *
	 * @param uuid The id of the object to search for.
	 * @return The searched object.
	 */
	public TransactionActivationTypeObject getTransactionActivationTypeObject(final String uuid) {
		return uuid != null ? mTransactionActivationTypeObjectMap.get(uuid) : null;
	}

	/**
	 * Searches for a {@link ConnectionStateObject} in the object map and returns it.
	 *
	 * @param uuid The id of the object to search for.
	 * @return The searched object.
	 */
	public ConnectionStateObject getConnectionStateTypeObject(final String uuid) {
		return uuid != null ? mConnectionStateObjectMap.get(uuid) : null;
	}

	/**
	 * Notifies all {@link Observer} about a changed object in the collection.
	 *
	 * @param changedUuid     The Id of the changed object.
	 * @param resourceChanged Is a boolean indicating if a resource was changed.
	 * @param uri             The resource URI defined by the VIWI Specification.
	 */
	public void setAndNotifyChanges(final String changedUuid, final boolean resourceChanged, final
	String uri) {
		// Message keys are "uuid", "changedMap" and "uri". An empty uuid with changedMap true
		// marks a change to the collection rather than to one item.
		final Map<String, Object> messageMap = new HashMap<>();
		messageMap.put("uuid", changedUuid);
		messageMap.put("changedMap", resourceChanged);
		messageMap.put("uri", uri);

		// Observable ignores notifyObservers unless setChanged was called first. The observers run
		// on the calling thread before this method returns.
		setChanged();
		notifyObservers(messageMap);
	}

	/**
	 * This method is used to re-load all available transactions and their components into
	 * resource collection for the CSM interface and afterwards all {@link Observer} are
	 * notified about components that were changed.
	 */
	public void reloadTransactionListAndNotifyObservers() {
		List<Map<String, Object>> messageMapList = new ArrayList<>();
		// Collects every id seen during this reload, for all resource types together. The removal
		// loops below drop every entry whose id is not in this list.
		List<String> uuidList = new ArrayList<>();

		final Map<String, BackendTransaction> backendTransactionMap = getConfigManager().getBackendTransactionList();

		// A null list leaves every map unchanged and sends nothing. An empty list removes
		// everything except B2B and B2C.
		if (backendTransactionMap != null) {
			Log.i(LOG_TAG, "New backend transaction list received. Size=" + backendTransactionMap.size());

			final BackendTransactionConverter backendTransactionConverter = new BackendTransactionConverter();

			for (final Map.Entry<String, BackendTransaction> transactionID : backendTransactionMap.entrySet()) {
				final TransactionTypeObject transactionTypeObject = backendTransactionConverter.convert(transactionID.getValue());
				if (transactionTypeObject != null) {
					transactionTypeObject.setName(transactionID.getKey());

					// uuid is reused for the nested resources below. The transaction's own id
					// stays on the object and is read back through getId() further down.
					String uuid = getTransactionTypeUuid(transactionID.getKey());
					transactionTypeObject.setId(uuid);
					transactionTypeObject.setUri(VIWI_TRANSACTION_TYPES_URI + uuid);
					uuidList.add(uuid);

					final List<ViwiReference<ViwiObject>> attachedOperations = transactionTypeObject.getAttachedOperations();
					if (attachedOperations != null) {
						for (final ViwiReference<ViwiObject> operationRef : attachedOperations) {
							final ViwiObject operation = operationRef.getData();
							if (operation instanceof HttpOperationTypeObject) {
								final HttpOperationTypeObject httpOperationTypeObject = (HttpOperationTypeObject) operationRef.getData();

								// Operations are identified by name only. Transactions that attach
								// an operation with the same name share one id and one map entry,
								// and the last differing content wins.
								uuid = getHttpOperationTypeUuid(httpOperationTypeObject.getName());
								httpOperationTypeObject.setId(uuid);
								httpOperationTypeObject.setUri(VIWI_HTTP_OPERATION_TYPES_URI + uuid);
								operationRef.setId(uuid);
								operationRef.setUri(VIWI_HTTP_OPERATION_TYPES_URI + uuid);
								uuidList.add(uuid);

								// A missing entry counts as a collection change and is queued with
								// an empty uuid and true. An existing entry with different content
								// is queued with its id and false. Equal content queues nothing.
								Boolean resourceChanged = (mHttpOperationTypeObjectMap.get(uuid) == null);
								if (resourceChanged) {
									mHttpOperationTypeObjectMap.put(uuid, httpOperationTypeObject);
									messageMapList = updateNotificationList(messageMapList, "", resourceChanged,
											VIWI_HTTP_OPERATION_TYPES_URI);
								} else if (!httpOperationTypeObject.contentEquals(mHttpOperationTypeObjectMap.get(uuid))) {
									mHttpOperationTypeObjectMap.put(uuid, httpOperationTypeObject);
									messageMapList = updateNotificationList(messageMapList, uuid, resourceChanged,
											VIWI_HTTP_OPERATION_TYPES_URI);
								}
							} else if (operation instanceof MqttOperationTypeObject) {
								final MqttOperationTypeObject mqttOperationTypeObject = (MqttOperationTypeObject) operationRef.getData();

								uuid = getMqttOperationTypeUuid(mqttOperationTypeObject.getName());
								mqttOperationTypeObject.setId(uuid);
								mqttOperationTypeObject.setUri(VIWI_MQTT_OPERATION_TYPES_URI + uuid);
								operationRef.setId(uuid);
								operationRef.setUri(VIWI_MQTT_OPERATION_TYPES_URI + uuid);
								uuidList.add(uuid);

								Boolean resourceChanged = (mMqttOperationTypeObjectMap.get(uuid) == null);
								if (resourceChanged) {
									mMqttOperationTypeObjectMap.put(uuid, mqttOperationTypeObject);
									messageMapList = updateNotificationList(messageMapList, "", resourceChanged,
											VIWI_MQTT_OPERATION_TYPES_URI);
								} else if (!mqttOperationTypeObject.contentEquals(mMqttOperationTypeObjectMap.get(uuid))) {
									mMqttOperationTypeObjectMap.put(uuid, mqttOperationTypeObject);
									messageMapList = updateNotificationList(messageMapList, uuid, resourceChanged,
											VIWI_MQTT_OPERATION_TYPES_URI);
								}
							}
						}
					}

					final ViwiReference<TransactionActivationTypeObject> transactionActivationTypesRef = transactionTypeObject.getTransactionActivationType();
					if (transactionActivationTypesRef != null) {
						final TransactionActivationTypeObject transactionActivationType = transactionActivationTypesRef.getData();

						final String transactionTypeObjectName = transactionTypeObject.getName();
						// The activation type's id and name come from the transaction name, not
						// from the activation type itself, so each transaction has its own
						// activation type.
						uuid = getTransactionActivationTypeUuid(transactionTypeObjectName);
						transactionActivationType.setId(uuid);
						transactionActivationType.setName(transactionTypeObjectName);
						transactionActivationType.setUri(VIWI_TRANSACTION_ACTIVATION_TYPES_URI + uuid);
						transactionActivationTypesRef.setId(uuid);
						transactionActivationTypesRef.setName(transactionTypeObjectName);
						transactionActivationTypesRef.setUri(VIWI_TRANSACTION_ACTIVATION_TYPES_URI + uuid);
						uuidList.add(uuid);

						final Boolean resourceChanged = mTransactionActivationTypeObjectMap.get(uuid) == null;
						if (resourceChanged) {
							mTransactionActivationTypeObjectMap.put(uuid, transactionActivationType);
							messageMapList = updateNotificationList(messageMapList, "", resourceChanged,
									VIWI_TRANSACTION_ACTIVATION_TYPES_URI);
						} else if (!transactionActivationType.contentEquals(mTransactionActivationTypeObjectMap.get(uuid))) {
							mTransactionActivationTypeObjectMap.put(uuid, transactionActivationType);
							messageMapList = updateNotificationList(messageMapList, uuid, resourceChanged,
									VIWI_TRANSACTION_ACTIVATION_TYPES_URI);
						}
					}

					// Add the ConnectionStateObject to the resource map and update the connectionState
					// reference in the TransactionTypeObject.
					final String connectionStateName = transactionID.getValue().getConnectionState();
					uuid = getConnectionStateObjectUuid(connectionStateName);
					ConnectionStateObject connectionStateObject = mConnectionStateObjectMap.get(uuid);
					// An existing connection state object is reused as it is, so its current state
					// is not reset by a reload. For a new name, the handler must know the name
					// before getConnectionState is asked for its state.
					if (connectionStateObject == null) {
						mServiceManagementDataConnectionState.addConnectionState(connectionStateName);
						final ConnectionState connectionState =
								mServiceManagementDataConnectionState.getConnectionState(connectionStateName);
						connectionStateObject = createConnectionStateObject(connectionStateName, uuid, connectionState);
						mConnectionStateObjectMap.put(uuid, connectionStateObject);
						messageMapList = updateNotificationList(messageMapList, "", true, VIWI_CONNECTION_STATES_URI);
					}
					// Added even when the object already existed, so the removal loop below keeps
					// it.
					uuidList.add(uuid);

					// The transaction's reference points to the shared connection state object and
					// copies its id, name and URI.
					transactionTypeObject.getConnectionState().setData(connectionStateObject);
					transactionTypeObject.getConnectionState().setId(connectionStateObject.getId());
					transactionTypeObject.getConnectionState().setName(connectionStateObject.getName());
					transactionTypeObject.getConnectionState().setUri(connectionStateObject.getUri());

					// Add the transactionObject to the resource Map
					final Boolean resourceChanged = mTransactionTypeObjectMap.get(transactionTypeObject.getId()) == null;
					if (resourceChanged) {
						mTransactionTypeObjectMap.put(transactionTypeObject.getId(), transactionTypeObject);
						messageMapList = updateNotificationList(messageMapList, "", resourceChanged,
								VIWI_TRANSACTION_TYPES_URI);
					} else if (!transactionTypeObject.contentEquals(mTransactionTypeObjectMap.get(transactionTypeObject.getId()))) {
						mTransactionTypeObjectMap.put(transactionTypeObject.getId(), transactionTypeObject);
						messageMapList = updateNotificationList(messageMapList, transactionTypeObject.getId(), resourceChanged,
								VIWI_TRANSACTION_TYPES_URI);
					}
				}
			}

			// Delete all objects not found (anymore) in the backend transaction list.
			for (final Map.Entry<String, TransactionTypeObject> transaction : mTransactionTypeObjectMap.entrySet()) {
				if (!uuidList.contains(transaction.getValue().getId())) {
					mTransactionTypeObjectMap.remove(transaction.getValue().getId());
					messageMapList = updateNotificationList(messageMapList, transaction.getValue().getId(), true,
							VIWI_TRANSACTION_TYPES_URI);
				}
			}

			for (final Map.Entry<String, HttpOperationTypeObject> httpOperation : mHttpOperationTypeObjectMap.entrySet()) {
				if (!uuidList.contains(httpOperation.getValue().getId())) {
					mHttpOperationTypeObjectMap.remove(httpOperation.getValue().getId());
					messageMapList = updateNotificationList(messageMapList, httpOperation.getValue().getId(), true,
							VIWI_HTTP_OPERATION_TYPES_URI);
				}
			}

			for (final Map.Entry<String, MqttOperationTypeObject> mqttOperation : mMqttOperationTypeObjectMap.entrySet()) {
				if (!uuidList.contains(mqttOperation.getValue().getId())) {
					mMqttOperationTypeObjectMap.remove(mqttOperation.getValue().getId());
					messageMapList = updateNotificationList(messageMapList, mqttOperation.getValue().getId(), true,
							VIWI_MQTT_OPERATION_TYPES_URI);
				}
			}

			for (final Map.Entry<String, ConnectionStateObject> connectionState : mConnectionStateObjectMap.entrySet()) {
				// The B2B and B2C connection states are kept; other connection states are only removed
				// when they are no longer referenced by the new backend transaction list.
				String connectionStateName = connectionState.getValue().getName();
				// B2B and B2C are kept even when they are unreferenced. Any other state is dropped
				// from both the handler and the map, so the handler stops reporting it.
				if (!CONNECTION_STATE_NAME_B2B.equals(connectionStateName) &&
						!CONNECTION_STATE_NAME_B2C.equals(connectionStateName) &&
						!uuidList.contains(connectionState.getValue().getId())) {
					mServiceManagementDataConnectionState.removeConnectionState(connectionStateName);
					mConnectionStateObjectMap.remove(connectionState.getValue().getId());
					messageMapList = updateNotificationList(messageMapList, connectionState.getValue().getId(), true,
							VIWI_CONNECTION_STATES_URI);
				}
			}

			for (final Map.Entry<String, TransactionActivationTypeObject> transactionActivationType : mTransactionActivationTypeObjectMap.entrySet()) {
				if (!uuidList.contains(transactionActivationType.getValue().getId())) {
					mTransactionActivationTypeObjectMap.remove(transactionActivationType.getValue().getId());
					messageMapList = updateNotificationList(messageMapList, transactionActivationType.getValue().getId(), true,
							VIWI_TRANSACTION_ACTIVATION_TYPES_URI);
				}
			}

			// Observers are notified only after all maps hold their final contents for this
			// reload, so no observer sees a half-updated set.
			for (final Map<String, Object> mapEntry : messageMapList) {
				setAndNotifyChanges((String) mapEntry.get("uuid"), (Boolean) mapEntry.get("changedMap"), (String) mapEntry.get("uri"));
			}
		} else {
			Log.w(LOG_TAG, "BackendTransactionList is null. Could not reload TransactionList");
		}
	}

	/**
	 * Updates the list of objects to be sent as notification to {@link Observer}.
	 *
	 * @param notificationList The list of objects to be sent to {@link Observer}.
	 * @param uuid             The id of the object to be put in the list.
	 * @param resourceChanged  Is a boolean indicating if a resource was changed.
	 * @param uri              The resource URI defined by the VIWI Specification.
	 * @return The updated list of objects to be sent to {@link Observer}.
	 */
	private List<Map<String, Object>> updateNotificationList(List<Map<String, Object>> notificationList, final String uuid, final boolean resourceChanged, final String uri) {
		// Callers always assign the returned list, so a null argument still yields a usable list.
		if (null == notificationList) {
			notificationList = new ArrayList<>();
		}
		Map<String, Object> messageMap = new HashMap<>();
		messageMap.put("uuid", uuid);
		messageMap.put("changedMap", resourceChanged);
		messageMap.put("uri", uri);
		// The maps are compared by content, so repeated entries collapse. For example, three new
		// HTTP operations in one reload queue a single entry {uuid "", changedMap true, HTTP
		// operation URI}.
		if (!notificationList.contains(messageMap)) {
			notificationList.add(messageMap);
		}
		return notificationList;
	}

	/**
	 * Gets the corresponding {@link TransactionTypeObject} object UUID based on the object name.
	 *
	 * @param name The name of the object.
	 * @return The UUID of the object as String.
	 */
	private String getTransactionTypeUuid(final String name) {
		return getNamespaceUUid(NAMESPACE_TRANSACTION_TYPES, name);
	}

	/**
	 * Gets the corresponding {@link HttpOperationTypeObject} object UUID based on the object name.
	 *
	 * @param name The name of the object.
	 * @return The UUID of the object as String.
	 */
	private String getHttpOperationTypeUuid(final String name) {
		return getNamespaceUUid(NAMESPACE_HTTP_OPERATION_TYPES, name);
	}

	/**
	 * Gets the corresponding {@link MqttOperationTypeObject} object UUID based on the object name.
	 *
	 * @param name The name of the object.
	 * @return The UUID of the object as String.
	 */
	private String getMqttOperationTypeUuid(final String name) {
		return getNamespaceUUid(NAMESPACE_MQTT_OPERATION_TYPES, name);
	}

	/**
	 * Gets the corresponding {@link TransactionActivationTypeObject} object UUID based on the object name.
	 *
	 * @param name The name of the object.
	 * @return The UUID of the object as String.
	 */
	private String getTransactionActivationTypeUuid(final String name) {
		return getNamespaceUUid(NAMESPACE_TRANSACTION_ACTIVATION_TYPES, name);
	}

	/**
	 * Gets the corresponding {@link ConnectionStateObject} object UUID based on the object name.
	 *
	 * @param name The name of the object.
	 * @return The UUID of the object as String.
	 */
	private String getConnectionStateObjectUuid(final String name) {
		return getNamespaceUUid(NAMESPACE_CONNECTION_STATE_OBJECT, name);
	}

	/**
	 * Gets the corresponding object UUID based on the given namespace and the object name.
	 *
	 * @param uuid The namespace UUID.
	 * @param name The name of the object.
	 * @return The UUID of the object as String, or null if the name is null.
	 */
	private String getNamespaceUUid(final UUID uuid, final String name) {
		if (name != null) {
			// Names are lowercased, so names that differ only in case get the same id. The id is a
			// name-based type-5 UUID, so the same namespace and name always give the same id. That
			// is what lets a reload find and compare the existing map entries. A null name gives a
			// null id.
			return ViwiUUIDType5.nameUUIDFromNamespaceAndString(uuid, name.toLowerCase()).toString();
		} else {
			return null;
		}
	}

	/**
	 * Gets the Configuration Manager.
	 *
	 * @return the {@link IConfigurationManagerIntern} instance.
	 */
	private IConfigurationManagerIntern getConfigManager() {
		if (mConfigManager == null) {
			// Looked up on first use and cached. This lookup is not synchronized.
			mConfigManager = (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterfaceEx("configurationService");
		}

		return mConfigManager;
	}

	/**
	 * Passes the full privacy setting on to the connection state handler.
	 *
	 * @param fullPrivacy true to enable full privacy, false to disable it.
	 */
	public void setFullPrivacy(boolean fullPrivacy) {
		// The handler is always created in the constructor, so it exists here.
		mServiceManagementDataConnectionState.setFullPrivacy(fullPrivacy);
	}

	/**
	 * Singleton constructor private.
	 */
	private ViwiServiceServiceManagementDataV3_0_0() {
		// The connection state handler and its observer must exist before the B2B and B2C objects
		// are built, because their initial state is read from the handler.
		initializeConnectionStateObserver();

		// Create the connectionStateObjects which are not related to a transaction,
		// but keep the B2B and B2C connection states.
		final String b2bUuid = getConnectionStateObjectUuid(CONNECTION_STATE_NAME_B2B);
		// B2B and B2C objects are created here, independent of any transaction, and the reload
		// keeps them even when no transaction references them.
		final ConnectionState b2bConnectionState = mServiceManagementDataConnectionState.getConnectionState(CONNECTION_STATE_NAME_B2B);
		ConnectionStateObject b2bConnectionStateObject = createConnectionStateObject(CONNECTION_STATE_NAME_B2B, b2bUuid, b2bConnectionState);
		mConnectionStateObjectMap.put(b2bUuid, b2bConnectionStateObject);

		final String b2cUuid = getConnectionStateObjectUuid(CONNECTION_STATE_NAME_B2C);
		final ConnectionState b2cConnectionState = mServiceManagementDataConnectionState.getConnectionState(CONNECTION_STATE_NAME_B2C);
		ConnectionStateObject b2cConnectionStateObject = createConnectionStateObject(CONNECTION_STATE_NAME_B2C, b2cUuid, b2cConnectionState);
		mConnectionStateObjectMap.put(b2cUuid, b2cConnectionStateObject);
	}

	/**
	 * Instantiates the {@link ViwiServiceServiceManagementConnectionState} object and registers
	 * an observer to listen to connection state changes.
	 */
	private void initializeConnectionStateObserver() {
		mServiceManagementDataConnectionState = new ViwiServiceServiceManagementConnectionState();
		// The handler calls back with a Map.Entry of the state name and the new ConnectionState,
		// which updateConnectionState casts without checking.
		mServiceManagementDataConnectionState.addObserver(this::updateConnectionState);
	}

	/**
	 * This method updates the {@link ConnectionStateObject} when the
	 * connection state changes and then notifies {@link Observer} about the change.
	 *
	 * @param o             The Observable mServiceManagementDataConnectionState
	 * @param messageObject A Map.Entry containing the connection state object name and the new
	 *                      connection state.
	 */
	private void updateConnectionState(final Observable o, Object messageObject) {
		//noinspection unchecked
		final Map.Entry<String, ConnectionState> entry = (Map.Entry<String, ConnectionState>) messageObject;

		// States are matched by name. Only the first match is updated, and an unchanged state
		// sends no notification.
		for (final ConnectionStateObject connectionStateObject : mConnectionStateObjectMap.values()) {
			if (connectionStateObject.getName().equals(entry.getKey())) {
				if (!connectionStateObject.getConnectionState().equals(entry.getValue())) {
					Log.i(LOG_TAG, "Update connectionStateObject " + connectionStateObject.getName() + " with state " + entry.getValue());
					connectionStateObject.setConnectionState(entry.getValue());
					// changedMap is false because only this item changed, not the membership of
					// the collection.
					setAndNotifyChanges(connectionStateObject.getId(), false, connectionStateObject.getUri());
				}
				break;
			}
		}
	}

	/**
	 * Instantiating a new {@link ConnectionStateObject} object.
	 *
	 * @param name            The name of the connection object.
	 * @param uuid            The UUID of the connection object.
	 * @param connectionState The {@link ConnectionState} representing the current state of
	 *                        the connection.
	 * @return The new {@link ConnectionStateObject} object;
	 */
	private ConnectionStateObject createConnectionStateObject(final String name, final String uuid, final ConnectionState connectionState) {
		Log.i(LOG_TAG, "Initialize connectionStateObject " + name + " with state " + connectionState);
		ConnectionStateObject connectionStateObject = new ConnectionStateObject();
		connectionStateObject.setName(name);
		connectionStateObject.setId(uuid);
		// The URI is the connection state resource path with the id appended, the same pattern
		// used for the other resource types.
		connectionStateObject.setUri(VIWI_CONNECTION_STATES_URI + uuid);
		connectionStateObject.setConnectionState(connectionState);

		return connectionStateObject;
	}
}
