/*
 * Keeps person records for account addresses in two in-memory pools backed by a person cache
 * database, and fetches missing or stale records through the engine's account service. Request
 * methods look in a pool, then in the cache, create an empty Person as a last resort, and send an
 * engine request whose tid packs reqOwnerID, did, pos and a mode. The engine answers through the
 * listener callbacks in steps: a target-determined call fills the per-qid slot in mTempPerson or
 * mTempJCPerson, and later profile, objects, numbers or photo calls change that slot, merge it
 * into the pool and cache, and broadcast a PersonDBEventID to subscribers. The mIsUpdated flag
 * carries across those steps and decides whether pooled objects and database rows are rewritten.
 * When reqOwnerID is 20, results are also forwarded to LegacyCallerInfoService through intents.
 */
package com.melridex.synapse.Databases;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.Contact.PersonItem;
import com.melridex.synapse.LegacyCallerInfoService;
import com.melridex.synapse.SynapseService;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.audio.UserAccountStatusListener;
import app.audio.UamRequests;
import app.audio.SnailPhoneManager;
import app.audio.ContactInfoListener;
import app.audio.UserAccountCallback;

/**
 * Registered with the engine listener in the constructor and removed in close(). Public methods
 * that read or change the pools are mostly synchronized, while the engine callbacks are not
 * declared synchronized and share the temp slots and mIsUpdated.
 */
public class PersonDBAccessor
        implements UserAccountStatusListener, UserAccountCallback, ContactInfoListener {

    /**
     * Failure callbacks choose between the person and photo kinds from the mode in the tid: mode 0
     * gives the person kind, any other mode the photo kind.
     */
    public enum PersonDBEventID {
        REQUEST_PERSON_DONE,
        REQUEST_PERSON_FAILURE,

        REQUEST_PHOTO_DONE,
        REQUEST_PHOTO_FAILURE,

        REQUEST_STATUS_DONE,
        REQUEST_STATUS_FAILURE,

        REQUEST_JCPERSON_DONE,
        REQUEST_JCPERSON_FAILURE,

        REQUEST_JCPHOTO_DONE,
        REQUEST_JCPHOTO_FAILURE
    }

    /**
     * Receives reqOwnerID, did and pos decoded from the request's tid. didExecute is mIsUpdated
     * for the DONE events and true for failures and status results; errorCode is 0 on success or
     * the engine reason value on failure. params is a Person for person events, the photo object
     * for photo events, the status id string for REQUEST_STATUS_DONE and the engine's description
     * text for failures.
     */
    public interface CallbackListener{
        void onPersonDBEvent(PersonDBEventID id, int reqOwnerID, int did, int pos, boolean didExecute, int errorCode, Object params);
    }

    public final static String LOGTAG = "PersonDBAccessor";

    private UamRequests mUAMHandler;
    private MainDBHelper mMainDBHelper;
    private PersonCacheDBHelper mPersonCacheDBHelper;

    /**
     * Both pools are keyed by makeKey, so by address alone. mJCPersonPool holds people of domain
     * "domain.jcontact" and mPersonPool all others; mStatusPool holds status ids that are copied
     * onto non-JContact people whenever they are handed out.
     */
    private HashMap<String, Person> mPersonPool, mJCPersonPool;
    private HashMap<String, String> mStatusPool;
    /**
     * Guarded by synchronizing on the list itself, in subscribe, unsubscribe and broadcastEvent.
     */
    private ArrayList<CallbackListener> mListeners = null;

    /**
     * Work slots indexed by qid: a target-determined callback fills the slot, the later steps of
     * the same answer read and change it, and failure callbacks clear it. Requests here use qids 2
     * and 3 for people, and the status qid 4 never touches the slots.
     */
    private Person[] mTempPerson = new Person[5], mTempJCPerson = new Person[5];
    /**
     * One flag shared by every qid and by both the account and JContact paths. Target-determined
     * sets it to true for a person taken from the cache or newly created and false for a copy of a
     * pooled person, and each later step sets it to true when it changes data.
     */
    private boolean mIsUpdated = false;

    /**
     * Opens the person cache helper and creates empty pools before registering for engine
     * callbacks, so answers always find the pools in place; the UAM helper is taken from the
     * shared SnailPhoneManager.
     */
    public PersonDBAccessor(Context ctx, MainDBHelper mainDBHelper) {
        mMainDBHelper = mainDBHelper;
        mPersonCacheDBHelper = new PersonCacheDBHelper(ctx);

        mPersonPool = new HashMap<>();
        mJCPersonPool = new HashMap<>();
        mStatusPool = new HashMap<>();

        SnailPhoneManager manager = SnailPhoneManager.getInstance();
        manager.engineListener.addListener(this);
        mUAMHandler = manager.uamHelper;

        mListeners = new ArrayList<>();
    }

    /**
     * Finds or creates the JContact person for an address and, when needed, asks the engine for
     * its JContact info on qid 2 with a mode 1 tid. Unlike _requestPerson it does not apply a
     * status id and does not treat an empty name as a reason to ask again.
     */
    private Person _requestJCPhoto(int reqOwnerID, int did, int pos, String emailAddr, boolean large, boolean forceUpdate) {
        Person p;
        boolean shouldRequest = false;
        String key = makeKey(emailAddr, "domain.jcontact");

        p = mJCPersonPool.get(key);
        if (p == null) {
            p = mPersonCacheDBHelper.getPersonByEmailAddr(emailAddr, "domain.jcontact");
            if (p == null) {
                p = new Person(emailAddr, null, "domain.jcontact", 0);
                shouldRequest = true;
            }

            mJCPersonPool.put(key, p);

        } else {
            // A pooled person is handed back with its local DB id reset to -1, as in most pool
            // hits in this class. A request is needed only when the person has no cache row yet.
            p.setLocalDBID(-1);
            shouldRequest = (p.getCacheDBID() == -1);
        }

        // A reqOwnerID of -1 makes this a pure lookup: nothing is sent unless forceUpdate is set.
        if ((shouldRequest == true && reqOwnerID != -1) || forceUpdate) {
            long tid = makeTID(reqOwnerID, did, pos, 1);
            int version = p.getVersion();
            int cnumbers_version = p.getCNumbersVersion();
            int photo_version = p.getPhoto().getVersion();

            // Starts at 4; for a large request it gains bit 16 when a small image is held but no
            // large one, else bit 8. Example: large=true, small image present, large image null
            // gives 4 | 16 = 20.
            int compType = 4;

            if (large) {
                if (p.getPhoto().getSmallImage() != null && p.getPhoto().getLargeImage() == null) {
                    compType |= 16;
                } else {
                    compType |= 8;
                }
            }

            // On a failed send null is returned, but the person put in the pool above stays there.
            if (mUAMHandler.manager.engine.uamGetJContactInfo(2, tid, p.getEmailAddr(), version, photo_version,
                    cnumbers_version, compType).isFail()) {

                return null;
            }
        }

        return p;
    }

    /**
     * Finds or creates the account person for an address and sends uamGetUserAccountInfo on the
     * given qid with a mode 0 tid when the person is new, has no cache row, has an empty name, or
     * lacks a large image that was asked for. The person is returned at once; the fetched data
     * arrives later through the account callbacks and is merged into this same pooled object.
     */
    private Person _requestPerson(int qid, int reqOwnerID, int did, int pos, String emailAddr, String policyName, boolean large, boolean forceUpdate) {

        Person p;
        boolean shouldRequest = false;
        String key = makeKey(emailAddr, policyName);

        p = mPersonPool.get(key);
        if (p == null) {
            p = mPersonCacheDBHelper.getPersonByEmailAddr(emailAddr, policyName);
            if (p == null) {
                p = new Person(emailAddr, null, policyName, 0);
                shouldRequest = true;
            }

            mPersonPool.put(key, p);

        } else {
            p.setLocalDBID(-1);

            // An empty name also counts as stale, so a pooled person whose profile never arrived
            // is asked for again.
            shouldRequest = (p.getCacheDBID() == -1 || p.getName().length() == 0);
        }

        {
            // The last known status id overrides whatever the pooled or cached person carries.
            String status_id = mStatusPool.get(key);
            if (status_id != null) {
                p.setStatusID(status_id);
            }
        }

        int version = p.getVersion();
        int photo_version = p.getPhoto().getVersion();

        // a missing large image always triggers a request
        if (large == true && p.getPhoto().getLargeImage() == null) {
            photo_version = 0;
            shouldRequest = true;
        }

        // Same gate as in _requestJCPhoto: -1 only looks up, forceUpdate always sends.
        if ((shouldRequest == true && reqOwnerID != -1) || forceUpdate) {
            Log.i(LOGTAG, "[PersonDBAccessor._requestPerson]  mUAMHandler.getUserAccountInfo " + emailAddr);

            int objects_version = p.getObjectsVersion();
            int cnumbers_version = p.getCNumbersVersion();

            // 0x66 is 102; a large request adds 16 when only the small image exists (102 | 16 =
            // 118), else 8 (102 | 8 = 110).
            int compType = 0x66;
            if (large) {
                if (p.getPhoto().getSmallImage() != null && p.getPhoto().getLargeImage() == null) {
                    compType |= 16;
                } else {
                    compType |= 8;
                }
            }

            long tid = makeTID(reqOwnerID, did, pos, 0);
            if (mUAMHandler.manager.engine.uamGetUserAccountInfo(qid, tid, p.getEmailAddr(), p.getDomain(),
                    version, photo_version, objects_version, cnumbers_version, compType).isFail()) {

                return null;
            }
        }

        return p;
    }

    /**
     * Photo-only variant of _requestPerson for account people: the same pool and cache lookup, but
     * it sends on qid 2 with a mode 1 tid and picks compType from which images are already held.
     */
    private Person _requestPhoto(int reqOwnerID, int did, int pos, String emailAddr, String domain,
                                 boolean large, boolean forceUpdate) {
        Person p;
        boolean shouldRequest = false;
        String key = makeKey(emailAddr, domain);

        p = mPersonPool.get(key);
        if (p == null) {
            p = mPersonCacheDBHelper.getPersonByEmailAddr(emailAddr, domain);
            if (p == null) {
                p = new Person(emailAddr, null, domain, 0);
                shouldRequest = true;
            }

            mPersonPool.put(key, p);

        } else {
            p.setLocalDBID(-1);
            shouldRequest = (p.getCacheDBID() == -1);
        }

        {
            String status_id = mStatusPool.get(key);
            if (status_id != null) {
                p.setStatusID(status_id);
            }
        }

        int version = p.getVersion();
        int photo_version = p.getPhoto().getVersion();

        byte[] largeImg = p.getPhoto().getLargeImage();

        int compType;
        // A one-byte large image counts as absent.
        boolean largeImgExist = (largeImg != null && largeImg.length > 1);

        // Without large or forceUpdate, compType is 4. Otherwise 12 when a usable large image
        // exists and either no small image is held or the large one is longer; else 20 with
        // photo_version sent as 0. Example: small 2000 bytes, large 1000 bytes gives 20 and
        // version 0.
        if (!large && !forceUpdate) {
            compType = 4;
        } else if (largeImgExist && (p.getPhoto().getSmallImage() == null
                || largeImg.length > p.getPhoto().getSmallImage().length)) {
            compType = 12;
        } else {
            compType = 20;
            photo_version = 0;
        }

        if ((shouldRequest == true && reqOwnerID != -1) || forceUpdate) {
            int objects_version = p.getObjectsVersion();
            int cnumbers_version = p.getCNumbersVersion();

            long tid = makeTID(reqOwnerID, did, pos, 1);
            if (mUAMHandler.manager.engine.uamGetUserAccountInfo(2, tid, p.getEmailAddr(), p.getDomain(),
                    version, photo_version, objects_version, cnumbers_version, compType).isFail()) {

                return null;
            }
        }

        return p;
    }

    // tid layout: did from bit 28, reqOwnerID in bits 16-27, pos in bits 2-15, mode in bits 0-1
    private long makeTID(int reqOwnerID, int did, int pos, int mode) {

        // Any part out of range fails the assert; pos and mode each fit their bit field and
        // reqOwnerID fits twelve bits.
        SynapseUtils.ASSERT(reqOwnerID >= 0 && reqOwnerID <= 0xfff
                && did >= 0 && did <= Integer.MAX_VALUE
                && pos >= 0 && pos <= 0x3fff && mode >= 0 && mode <= 0x3);

        // Example: reqOwnerID 20, did 3, pos 2, mode 0 gives 1310720 | 805306368 | 8 = 806617096.
        return ((long) reqOwnerID << 16)
                | ((long) did << 28)
                | ((pos & 0x3fffL) << 2)
                | mode;
    }

    /**
     * Each getter recovers one field of makeTID's layout; tid 806617096 gives reqOwnerID (tid >>
     * 16) & 0xfff = 20, did tid >> 28 = 3, pos (tid >> 2) & 0x3fff = 2 and mode 0.
     */
    private int getReqOwnerID(long tid) {
        return (int) ((tid >> 16) & 0xfff);
    }

    private int getDID(long tid) {
        return (int) (tid >> 28);
    }

    private int getPos(long tid) {
        return (int) ((tid >> 2) & 0x3fff);
    }

    private int getMode(long tid) {
        return (int) (tid & 0x3);
    }

    /**
     * Listeners run synchronously on the calling thread, in subscription order, while the list's
     * lock is held.
     */
    private void broadcastEvent(PersonDBEventID id, int reqOwnerID, int did, int pos, boolean didExecute, int errorCode, Object params) {
        synchronized(mListeners){
            for (CallbackListener listener : mListeners) {

                Log.i(LOGTAG, "[PersonDBAccessor.broadcastEvent] >>>>>>  + mListeners[] = " + listener.toString());
                listener.onPersonDBEvent(id, reqOwnerID, did, pos, didExecute, errorCode, params);
            }
        }
    }

    /**
     * A null domain counts as not JContact, so such people go to mPersonPool.
     */
    private boolean isDomainJContact(String domain) {
        if(domain == null){
            return false;
        }

        return domain.equals("domain.jcontact");
    }

    /**
     * JContact counterpart of _requestPerson: the same staleness rules, including the empty name
     * and the missing large image, but it uses mJCPersonPool, applies no status id and sends
     * uamGetJContactInfo on the given qid with a mode 0 tid.
     */
    private Person requestJCPerson(int qid, int reqOwnerID, int did, int pos, String emailAddr, boolean large, boolean forceUpdate) {
        Person p;
        boolean shouldRequest = false;
        String key = makeKey(emailAddr, "domain.jcontact");

        p = mJCPersonPool.get(key);
        if (p == null) {
            p = mPersonCacheDBHelper.getPersonByEmailAddr(emailAddr, "domain.jcontact");
            if (p == null) {
                p = new Person(emailAddr, null, "domain.jcontact", 0);
                shouldRequest = true;
            }

            mJCPersonPool.put(key, p);

        } else {
            p.setLocalDBID(-1);
            shouldRequest = (p.getCacheDBID() == -1 || p.getName().length() == 0);
        }

        int version = p.getVersion();
        int photo_version = p.getPhoto().getVersion();
        int cnumbers_version = p.getCNumbersVersion();

        // a missing large image always triggers a request
        if (large == true && p.getPhoto().getLargeImage() == null) {
            photo_version = 0;
            shouldRequest = true;
        }

        if ((shouldRequest == true && reqOwnerID != -1) || forceUpdate) {

            int compType = 0x66;
            if (large) {
                if (p.getPhoto().getSmallImage() != null && p.getPhoto().getLargeImage() == null) {
                    compType |= 16;
                } else {
                    compType |= 8;
                }
            }

            long tid = makeTID(reqOwnerID, did, pos, 0);
            if (mUAMHandler.manager.engine.uamGetJContactInfo(qid, tid, p.getEmailAddr(), version, photo_version,
                    cnumbers_version, compType).isFail()) {

                return null;
            }
        }

        return p;
    }

    /**
     * Merges the qid's temp person into mPersonPool and the cache database. The temp object itself
     * becomes the pooled person the first time; otherwise its data is copied into the existing
     * pooled object only when mIsUpdated is set, so references held by callers see the change. The
     * cache row is created if missing, or rewritten when updated.
     */
    private void updatePersonDB(int qid, String key) {
        Person p = mPersonPool.get(key);
        if (p == null) {
            // The slot and the pool now share one instance, so later steps that write into the
            // slot also change the pooled person.
            mPersonPool.put(key, mTempPerson[qid]);
            p = mTempPerson[qid];

        } else {
            if (mIsUpdated == true) {
                mTempPerson[qid].copyTo(p);
            }

            p.setLocalDBID(-1);
        }

        {
            String status_id = mStatusPool.get(key);
            if (status_id != null) {
                p.setStatusID(status_id);
            }
        }

        if (p.getCacheDBID() == -1) {
            // The person has no cache id yet, so the row is looked up by address and domain before
            // adding one, which keeps a second row for the same person from being created.
            int cacheDBID = mPersonCacheDBHelper.getPersonDBIDByEmailAddr(p.getEmailAddr(), p.getDomain());

            if (cacheDBID == -1) {
                // !!! it have to delete by objName first
                deletePersonByObjNameWithPerson(p);

                // The new row's id is stored back so later steps update this row instead of adding
                // another.
                cacheDBID = mPersonCacheDBHelper.addPerson(p);
                p.setCacheDBID(cacheDBID);

            } else {
                p.setCacheDBID(cacheDBID);
                if (mIsUpdated == true) {
                    mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
                }
            }

        } else {
            if (mIsUpdated == true) {
                mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
            }
        }
    }

    /**
     * Cancels every qid this class sends on: 2 and 3 for person and photo requests, 4 for status
     * requests.
     */
    public void cancelAllRequests() {
        mUAMHandler.cancelAllRequests(2);
        mUAMHandler.cancelAllRequests(3);
        mUAMHandler.cancelAllRequests(4);
    }

    /**
     * Empties only the cache database; people already in the pools stay and keep their old cache
     * ids.
     */
    public synchronized void clearPersonCache() {
        mPersonCacheDBHelper.discardAll();
    }

    /**
     * Status ids in mStatusPool survive, so people fetched again still get their last known
     * status.
     */
    public synchronized void clearPersonPool() {
        mPersonPool.clear();
        mJCPersonPool.clear();
    }

    public synchronized void clearStatusPool() {
        mStatusPool.clear();
    }

    /**
     * Stops the engine requests and removes this listener before emptying the pools and listeners,
     * so no callback arrives to find an empty slot; the cache helper is closed last.
     */
    public void close() {
        cancelAllRequests();
        SnailPhoneManager manager = SnailPhoneManager.getInstance();
        manager.engineListener.removeListener(this);

        mPersonPool.clear();
        mJCPersonPool.clear();
        mStatusPool.clear();

        mListeners.clear();

        mPersonCacheDBHelper.close();
    }

    /**
     * Deletes the cache row and the pool entry of the matching kind; the status id for the address
     * stays.
     */
    public synchronized void deletePerson(String emailAddr, String domain) {
        mPersonCacheDBHelper.deletePerson(emailAddr, domain);
        boolean isDomainJContact = isDomainJContact(domain);
        String key = makeKey(emailAddr, domain);
        if (isDomainJContact) {
            mJCPersonPool.remove(key);

        } else {
            mPersonPool.remove(key);
        }
    }

    /**
     * Removes the cached person that currently holds the first object name of the given person.
     */
    public synchronized void deletePersonByObjNameWithPerson(Person c) {
        // A person with no object names has nothing to match, so nothing is deleted.
        if (c.getObjectArray() == null) {
            return;
        }

        if (c.getObjectArray().isEmpty()) {
            return;
        }

        String objName = c.getObjectName(0);
        // Found through getUsrIDByObjID and getPerson, which may add that person to a pool; only
        // its cache row is deleted below, the pool entry stays.
        Person p = getPersonByObjID(objName, c.getDomain());
        if (p != null) {
            Log.i(LOGTAG, "[PersonDBAccessor.deletePersonByObjNameWithPerson]  old " + p.getEmailAddr() + " By new " + c.getEmailAddr());
            mPersonCacheDBHelper.deletePerson(p.getCacheDBID());
        }
    }

    /**
     * Returns the shared pooled object for an address without sending any request. A person found
     * nowhere is created with the given object name and pooled but not written to the cache
     * database.
     */
    public synchronized Person getCachedPersonRef(String emailAddr, String domain,
                                                  String objectName) {
        boolean is_jcontact = isDomainJContact(domain);

        Person p;
        String key = makeKey(emailAddr, domain);

        if (is_jcontact) {
            p = mJCPersonPool.get(key);

        } else {
            p = mPersonPool.get(key);
        }

        if (p == null) {
            p = mPersonCacheDBHelper.getPersonByEmailAddr(emailAddr, domain);

            if (p == null) {
                p = new Person(emailAddr, objectName, domain, 0);
            }

            if (is_jcontact) {
                mJCPersonPool.put(key, p);
            } else {
                mPersonPool.put(key, p);
            }

        } else {
            p.setLocalDBID(-1);
        }

        // Status ids apply to account people only.
        if (!is_jcontact) {
            String status_id = mStatusPool.get(key);
            if (status_id != null) {
                p.setStatusID(status_id);
            }
        }

        return p;
    }

    public synchronized Person getCachedPersonRef(Person c) {
        return getCachedPersonRef(c.getEmailAddr(), c.getDomain(), c.getObjectName(0));
    }

    /**
     * Reads a row by cache id; any exception from the helper is logged and turned into null. When
     * a pool already holds the address, the pooled object is returned instead of the fresh row, so
     * callers share one instance; unlike the address lookups it leaves the local DB id as it is.
     */
    public synchronized Person getPerson(int cacheDBID) {

        Person p;
        try {
            p = mPersonCacheDBHelper.getPerson(cacheDBID);

        } catch (Exception e) {

            Log.i(LOGTAG, "[PersonDBAccessor.getPerson] by cacheDBID error: " + e);

            return null;
        }

        if (p != null) {
            boolean isDomainJContact = isDomainJContact(p.getDomain());

            String key = makeKey(p.getEmailAddr(), p.getDomain());

            Person p2;

            if (isDomainJContact) {
                p2 = mJCPersonPool.get(key);
            } else {
                p2 = mPersonPool.get(key);
            }

            if (p2 == null) {
                if (isDomainJContact) {
                    mJCPersonPool.put(key, p);
                } else {
                    mPersonPool.put(key, p);
                }
            } else {
                p = p2;
            }
        }

        return p;
    }

    /**
     * Maps a number to a user id through the cache and loads that person with an empty domain,
     * which isDomainJContact treats as an account domain; a null number or unknown user id gives
     * null.
     */
    public synchronized Person getPersonByCnumber(String cnumber) {
        Person p = null;
        String usrID;

        if (cnumber == null) {
            return null;
        }

        usrID = getUsrIDByCnumber(cnumber);
        if (usrID != null) {
            p = getPerson(usrID, "");
        }

        return p;
    }

    /**
     * This and the next three methods read the main contacts database directly, bypassing the
     * pools and cache.
     */
    public Person getPersonByEmailAddrFromContacts(String emailAddr) {
        return mMainDBHelper.getPersonByEmailAddr(emailAddr);
    }

    /**
     * Looks up the user id that holds objName in the domain, then loads that person through
     * getPerson, so a hit also enters the pool.
     */
    public synchronized Person getPersonByObjID(String objName, String domain) {
        Person p = null;
        String usrID;

        usrID = getUsrIDByObjID(objName, domain);
        if (usrID != null) {
            p = getPerson(usrID, domain);
        }

        return p;
    }

    public Person getPersonByObjNameFromContacts(String objName, String domain) {
        return mMainDBHelper.getPersonByObjName(objName, domain);
    }

    public PersonItem getPersonItemByEmailAddrFromContacts(String emailAddr) {
        return mMainDBHelper.getPersonItemByEmailAddr(emailAddr);
    }

    public PersonItem getPersonItemByObjNameFromContacts(String objName, String domain) {
        return mMainDBHelper.getPersonItemByObjName(objName, domain);
    }

    /**
     * A version of 0 means no profile has been stored yet, so such a person is reported as not
     * synced and null is returned.
     */
    public synchronized Person getPersonSynced(String emailAddr, String domain) {
        Person p = getPerson(emailAddr, domain);
        if (p != null && p.getVersion() != 0) {
            return p;
        }

        return null;
    }

    public synchronized String getUsrIDByCnumber(String cnumber) {
        return mPersonCacheDBHelper.getUsrIDByCnumber(cnumber);
    }

    public synchronized String getUsrIDByObjID(String objName, String domain) {
        return mPersonCacheDBHelper.getUsrIDByObjID(objName, domain);
    }

    /**
     * Writes p to the cache, adding a row or updating the one found by address and domain, then
     * makes p itself the pooled object for its address, replacing any older pooled instance.
     */
    public synchronized void insertPerson(Person p) {
        int cacheDBID = mPersonCacheDBHelper.getPersonDBIDByEmailAddr(p.getEmailAddr(), p.getDomain());
        if (cacheDBID == -1) {
            cacheDBID = mPersonCacheDBHelper.addPerson(p);
            p.setCacheDBID(cacheDBID);

        } else {
            p.setCacheDBID(cacheDBID);
            mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
        }

        boolean isDomainJContact = isDomainJContact(p.getDomain());

        String key = makeKey(p.getEmailAddr(), p.getDomain());
        if (isDomainJContact) {
            mJCPersonPool.remove(key);

        } else {
            mPersonPool.remove(key);
        }

        // The removal above and the put below leave p as the only pooled instance, with the latest
        // status id applied for account people.
        if (!isDomainJContact) {
            String status_id = mStatusPool.get(key);

            if (status_id != null) {
                p.setStatusID(status_id);
            }
            mPersonPool.put(key, p);

        } else {
            mJCPersonPool.put(key, p);
        }
    }

    /**
     * JContact numbers step: updates the slot filled by onGetJContactInfoTargetDetermined, merges
     * it into mJCPersonPool, the cache and, when updated, the main contacts database, then
     * broadcasts REQUEST_JCPERSON_DONE and frees the slot.
     */
    @Override
    public void onGetJContactInfoCNumbersSuccess(int qid, long tid, int cnumbersVersion, byte[] cnumbers) {

        int reqOwnerID = getReqOwnerID(tid);
        int did = getDID(tid);
        int pos = getPos(tid);

        // Answers whose decoded did is negative are dropped.
        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        // For the two fixed tid values this step stops before changing the slot or any store.
        if (tid == 16378L || tid == 16379L) {
            return;
        }

        // Numbers are replaced only when the version differs; an equal version leaves mIsUpdated
        // as the target step set it.
        if (mTempJCPerson[qid].getCNumbersVersion() != cnumbersVersion) {
            mTempJCPerson[qid].setCNumbersVersion(cnumbersVersion);
            mTempJCPerson[qid].setCNumbers(cnumbers);

            mIsUpdated = true;
        }

        {
            String key = makeKey(mTempJCPerson[qid].getEmailAddr(), mTempJCPerson[qid].getDomain());
            Person p = mJCPersonPool.get(key);
            if (p == null) {
                mJCPersonPool.put(key, mTempJCPerson[qid]);
                p = mTempJCPerson[qid];

            } else {
                if (mIsUpdated == true) {
                    mTempJCPerson[qid].copyTo(p);
                }

                p.setLocalDBID(-1);
            }

            {
                String status_id = mStatusPool.get(key);
                if (status_id != null) {
                    p.setStatusID(status_id);
                }
            }

            if (p.getCacheDBID() == -1) {
                int cacheDBID = mPersonCacheDBHelper.getPersonDBIDByEmailAddr(p.getEmailAddr(), p.getDomain());
                if (cacheDBID == -1) {
                    cacheDBID = mPersonCacheDBHelper.addPerson(p);
                    p.setCacheDBID(cacheDBID);

                } else {
                    p.setCacheDBID(cacheDBID);
                    if (mIsUpdated == true) {
                        mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
                    }
                }
            } else {
                if (mIsUpdated == true) {
                    mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
                }
            }

            // If the address is also a saved contact, the contact's local id, group and favorite
            // flag are kept and the contact row is rewritten with the fetched data.
            if (mIsUpdated == true) {
                Person p2 = getPersonByEmailAddrFromContacts(p.getEmailAddr());
                if (p2 != null) {
                    p.setLocalDBID(p2.getLocalDBID());
                    p.setGroup(p2.getGroup());
                    p.setFavorite(p2.getFavorite());
                    mMainDBHelper.updatePerson(p2.getLocalDBID(), p);
                }
            }

            broadcastEvent(PersonDBEventID.REQUEST_JCPERSON_DONE,
                    reqOwnerID, did, pos,
                    mIsUpdated,
                    0, p);

            // Frees the slot for this qid; a later answer on the same qid needs a new
            // target-determined call first.
            mTempJCPerson[qid] = null;
        }
    }

    /**
     * Reports a JContact failure as the person or photo kind according to the tid's mode, with the
     * engine reason value as errorCode, then frees the qid's slot.
     */
    @Override
    public void onGetJContactInfoFailure(int id, final long tid, SnailPhoneEngine.ErrorType errorType, final SnailPhoneEngine.ReasonType reasonType, final String desc) {
        int reqOwnerID = getReqOwnerID(tid);
        int did = getDID(tid);
        int pos = getPos(tid);

        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        {
            int mode = getMode(tid);
            if (mode == 0) {
                broadcastEvent(PersonDBEventID.REQUEST_JCPERSON_FAILURE,
                        reqOwnerID, did, pos,
                        true,
                        reasonType.value(),
                        desc);

            } else {
                broadcastEvent(PersonDBEventID.REQUEST_JCPHOTO_FAILURE,
                        reqOwnerID, did, pos,
                        true,
                        reasonType.value(),
                        desc);
            }

            mTempJCPerson[id] = null;
        }
    }

    /**
     * JContact photo step: fills in a large image that was missing, or replaces all images when
     * the photo version changed, then merges the slot into mJCPersonPool and the cache, broadcasts
     * REQUEST_JCPHOTO_DONE with the photo and frees the slot.
     */
    @Override
    public void onGetJContactInfoPhotoSuccess(int qid, final long tid,
                                              final int photoVersion, final byte[] smallImg, final byte[] largeImg) {

        int reqOwnerID = getReqOwnerID(tid);
        int did = getDID(tid);
        int pos = getPos(tid);

        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        // A small image with no large one is completed with the arriving large image even if the
        // version is the same.
        if (mTempJCPerson[qid].getPhoto().getSmallImage() != null
                && mTempJCPerson[qid].getPhoto().getLargeImage() == null
                && largeImg != null) {

            mTempJCPerson[qid].getPhoto().setLargeImage(largeImg);

            mIsUpdated = true;
        }

        // A new version replaces both images, even with null ones, and drops the cached bitmap so
        // it is rebuilt from the new bytes.
        if (mTempJCPerson[qid].getPhoto().getVersion() != photoVersion) {
            mTempJCPerson[qid].getPhoto().setVersion(photoVersion);
            mTempJCPerson[qid].getPhoto().setSmallImage(smallImg);
            mTempJCPerson[qid].getPhoto().setLargeImage(largeImg);
            mTempJCPerson[qid].getPhoto().setSmallImageBitmapCached(null);

            mIsUpdated = true;
        }

        // Unlike the numbers step, the two fixed tids are checked only after the slot has been
        // changed, so they skip just the merge and broadcast.
        if (tid == 16378L || tid == 16379L) {
            return;
        }

        {
            String key = makeKey(mTempJCPerson[qid].getEmailAddr(), mTempJCPerson[qid].getDomain());
            Person p = mJCPersonPool.get(key);
            if (p == null) {
                mJCPersonPool.put(key, mTempJCPerson[qid]);
                p = mTempJCPerson[qid];

            } else {
                if (mIsUpdated == true) {
                    mTempJCPerson[qid].copyTo(p);
                }

                p.setLocalDBID(-1);
            }

            {
                String status_id = mStatusPool.get(key);
                if (status_id != null) {
                    p.setStatusID(status_id);
                }
            }

            if (p.getCacheDBID() == -1) {
                int cacheDBID = mPersonCacheDBHelper.getPersonDBIDByEmailAddr(p.getEmailAddr(), p.getDomain());
                if (cacheDBID == -1) {
                    cacheDBID = mPersonCacheDBHelper.addPerson(p);
                    p.setCacheDBID(cacheDBID);

                } else {
                    p.setCacheDBID(cacheDBID);
                    if (mIsUpdated == true) {
                        mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
                    }
                }
            } else {
                if (mIsUpdated == true) {
                    mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
                }
            }

            broadcastEvent(PersonDBEventID.REQUEST_JCPHOTO_DONE,
                    reqOwnerID, did, pos,
                    mIsUpdated,
                    0, p.getPhoto());

            mTempJCPerson[qid] = null;
        }
    }

    /**
     * JContact profile step: replaces the profile when the version changed and merges the slot
     * into mJCPersonPool and the cache. It sends no event and keeps the slot, leaving both to the
     * numbers or photo step.
     */
    @Override
    public void onGetJContactInfoProfileSuccess(int qid, long tid, int profileVersion, byte[] profile) {
        int did = getDID(tid);

        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        if (tid == 16378L || tid == 16379L) {
            return;
        }

        if (mTempJCPerson[qid].getVersion() != profileVersion) {
            mTempJCPerson[qid].setVersion(profileVersion);
            mTempJCPerson[qid].setProfile(profile);

            mIsUpdated = true;
        }

        String key = makeKey(mTempJCPerson[qid].getEmailAddr(), mTempJCPerson[qid].getDomain());
        Person p = mJCPersonPool.get(key);
        if (p == null) {
            mJCPersonPool.put(key, mTempJCPerson[qid]);
            p = mTempJCPerson[qid];
        } else {
            if (mIsUpdated == true) {
                mTempJCPerson[qid].copyTo(p);
            }
            p.setLocalDBID(-1);
        }

        if (p.getCacheDBID() == -1) {
            int cacheDBID = mPersonCacheDBHelper.getPersonDBIDByEmailAddr(p.getEmailAddr(), p.getDomain());
            if (cacheDBID == -1) {
                p.setCacheDBID(mPersonCacheDBHelper.addPerson(p));
            } else {
                p.setCacheDBID(cacheDBID);
                if (mIsUpdated == true) {
                    mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
                }
            }
        } else if (mIsUpdated == true) {
            mPersonCacheDBHelper.updatePerson(p.getCacheDBID(), p);
        }
    }

    /**
     * First JContact step for a qid: seeds the slot from the pool, the cache or a new Person. A
     * new person sets mIsUpdated so it is stored; a cached or pooled one starts with it cleared,
     * so only later changes trigger writes.
     */
    @Override
    public void onGetJContactInfoTargetDetermined(int qid, final long tid, final String fromEmailAddr) {
        int did = getDID(tid);
        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        String key = makeKey(fromEmailAddr, "domain.jcontact");
        Person p = mJCPersonPool.get(key);
        if (p == null) {
            p = mPersonCacheDBHelper.getPersonByEmailAddr(fromEmailAddr, "domain.jcontact");
            if (p == null) {
                p = new Person(fromEmailAddr, null, "domain.jcontact", 0);
                p.setCNLType(1);
                mIsUpdated = true;
            } else {
                mIsUpdated = false;
            }

        } else {
            // The pooled person is copied so the steps change the copy; its data reaches the
            // pooled object only through copyTo when something changed.
            p = new Person(p);
            p.setCNLType(1);
            p.setLocalDBID(-1);
            mIsUpdated = false;
        }

        mTempJCPerson[qid] = p;
        // JContact people carry port 0, unlike account people, which take the port from the
        // target-determined answer.
        mTempJCPerson[qid].setPort(0);
    }

    /**
     * Account numbers step: stores the numbers on the slot, merges it through updatePersonDB,
     * refreshes the matching saved contact and broadcasts REQUEST_PERSON_DONE with the pooled
     * person. For reqOwnerID 20 it also starts LegacyCallerInfoService with the number whose
     * 4-digit prefix matches pos. The slot is not freed here.
     */
    @Override
    public void onGetUserAccountInfoCNumbersSuccess(int qid, long tid, int cnumbersVersion, byte[] cnumbers) {

        int reqOwnerID = getReqOwnerID(tid);
        int did = getDID(tid);
        int pos = getPos(tid);

        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess] " + mTempPerson[qid].getEmailAddr() + " qid=" + qid +
                " vers = " + mTempPerson[qid].getCNumbersVersion() + " " +
                cnumbersVersion);

        if (tid == 16378L || tid == 16379L) {
            return;
        }

        {
            // The version is taken unconditionally; empty or null numbers keep the ones already
            // held.
            mTempPerson[qid].setCNumbersVersion(cnumbersVersion);
            if (cnumbers != null && cnumbers.length > 0) {
                mTempPerson[qid].setCNumbers(cnumbers);
            }
            // The caller card's answer marks the number the caller id matched with the 4-digit pos
            // in front: the card reads it from a copy, and the person keeps the number without it.
            Person answer = mTempPerson[qid];
            if (reqOwnerID == 20 && mTempPerson[qid].getCNumberArray() != null) {
                answer = new Person(mTempPerson[qid]);
                answer.setCNumbers(cnumbers);
                String mark = String.format(Locale.ROOT, "%04d", pos);
                for (PersonItem.CNumber n : mTempPerson[qid].getCNumberArray()) {
                    if (n.cnumber.startsWith(mark)) n.cnumber = n.cnumber.substring(4);
                }
            }
            // Set unconditionally, so the merge below always copies the slot into the pooled
            // person and rewrites the cache row.
            mIsUpdated = true;

            String key = makeKey(mTempPerson[qid].getEmailAddr(), mTempPerson[qid].getDomain());
            updatePersonDB(qid, key);
            Person p = mPersonPool.get(key);
            if (mIsUpdated == true) {
                Person p2 = getPersonByEmailAddrFromContacts(p.getEmailAddr());
                if (p2 != null) {
                    p.setLocalDBID(p2.getLocalDBID());
                    p.setGroup(p2.getGroup());
                    p.setFavorite(p2.getFavorite());
                    mMainDBHelper.updatePerson(p2.getLocalDBID(), p);
                    Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess] updatePerson --> broadcastEvent " + p.getObjectArray());
                } else {
                    Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess]  --> broadcastEvent " + p.getObjectArray());
                }
            } else {
                Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess]  --> broadcastEvent " + p.getObjectArray());
            }

            // Runs only for reqOwnerID 20 and only when the service instance exists; the intent is
            // started with or without a phone number extra.
            if (reqOwnerID == 20) {
                SynapseService synapseService = SynapseService.getInstance();
                if(synapseService != null) {
                    Intent synapseIntent = new Intent(synapseService, LegacyCallerInfoService.class);

                    // Read from the copy that still has the 4-digit prefixes, since the slot's
                    // numbers were stripped above.
                    String phoneNumberString = answer.getCNumberStringWithType("legm");
                    Log.i(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess] cnumbers = " + cnumbers);
                    int index = -1;

                    // the first four characters hold the number's index
                    if(phoneNumberString != null) {
                        String tmpIndex = phoneNumberString.substring(0,4);
                        try {
                            index = Integer.valueOf(tmpIndex);
                            Log.i(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess]  Integer.valueOf('" + tmpIndex + "') = " + index );
                        } catch (NumberFormatException e) {
                            Log.e(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess] Invalid Integer.valueOf( " + tmpIndex + ")" );
                        }
                    }

                    // The "legf" number is tried when no "legm" number exists or its prefix did
                    // not parse.
                    if(index < 0) {
                        phoneNumberString = answer.getCNumberStringWithType("legf");
                        if (phoneNumberString != null) {
                            String tmpIndex = phoneNumberString.substring(0, 4);
                            try {
                                index = Integer.valueOf(tmpIndex);
                                Log.i(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess]  Integer.valueOf('" + tmpIndex + "') = " + index );
                            } catch (NumberFormatException e) {
                                Log.e(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoCNumbersSuccess] Invalid Integer.valueOf( " + tmpIndex + ")" );
                            }
                        }
                    }
                    // The index must equal the pos carried in the tid. For example, with pos 2 a
                    // string starting with "0002" adds the number after the prefix as the extra.
                    if(index == pos) {
                        synapseIntent.putExtra("phoneNumber", SynapseUtils.PhoneNumber.insertHyphen(phoneNumberString.substring(4)));
                    }

                    // Each call restarts the same service with a new intent, which it receives as
                    // a fresh start command.
                    synapseIntent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    synapseService.startService(synapseIntent);
                }
            }
            // Sent after the intent, with the pooled person as params and mIsUpdated, which is
            // true at this point.
            broadcastEvent(PersonDBEventID.REQUEST_PERSON_DONE,
                    reqOwnerID, did, pos,
                    mIsUpdated,
                    0, p);
        }
    }

    /**
     * Reports an account failure as the person or photo kind according to the tid's mode, with the
     * engine reason value as errorCode, then clears the qid's slot.
     */
    @Override
    public void onGetUserAccountInfoFailure(int id, final long tid, SnailPhoneEngine.ErrorType errorType,
                                            final SnailPhoneEngine.ReasonType reasonType, final String desc) {
        int reqOwnerID = getReqOwnerID(tid);
        int did = getDID(tid);
        int pos = getPos(tid);

        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        {
            int mode = getMode(tid);
            if (mode == 0) {
                broadcastEvent(PersonDBEventID.REQUEST_PERSON_FAILURE,
                        reqOwnerID, did, pos,
                        true,
                        reasonType.value(),
                        desc);

            } else {
                broadcastEvent(PersonDBEventID.REQUEST_PHOTO_FAILURE,
                        reqOwnerID, did, pos,
                        true,
                        reasonType.value(),
                        desc);
            }

            mTempPerson[id] = null;
        }
    }

    /**
     * Account objects step: stores the objects version and any non-empty objects on the slot and
     * merges it through updatePersonDB; no event is sent here.
     */
    @Override
    public void onGetUserAccountInfoObjectsSuccess(int qid, long tid, int objectsVersion, byte[] objects) {
        int did = getDID(tid);
        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoObjectsSuccess]  " + mTempPerson[qid].getEmailAddr()
                + " vers = " + mTempPerson[qid].getObjectsVersion() + " " + objectsVersion + " getMode(tid) ="+ getMode(tid));

        if (tid == 16378L || tid == 16379L) {
            return;
        }

        {
            // As in the numbers step, the version is always taken while empty data keeps the old
            // objects.
            mTempPerson[qid].setObjectsVersion(objectsVersion);
            if (objects != null && objects.length > 0) {
                mTempPerson[qid].setObjects(objects);
            }
            mIsUpdated = true;

            String key = makeKey(mTempPerson[qid].getEmailAddr(), mTempPerson[qid].getDomain());
            updatePersonDB(qid, key);
            Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoObjectsSuccess] key = " +key+" : updatePersonDB ");
        }
    }

    /**
     * Account photo step: stores any non-empty images on the slot, merges it through
     * updatePersonDB, saves the images as the owner's photo when the slot is the configured own
     * person, and broadcasts REQUEST_PHOTO_DONE with the pooled photo.
     */
    @Override
    public void onGetUserAccountInfoPhotoSuccess(int qid, long tid, int photoVersion, byte[] smallImg, byte[] largeImg) {

        int reqOwnerID = getReqOwnerID(tid);
        int did = getDID(tid);
        int pos = getPos(tid);

        // For reqOwnerID 20 a non-empty small image is sent to the service before any check, and
        // pos is then reported as 0.
        if(reqOwnerID == 20) {
            if (smallImg != null && smallImg.length > 0) {
                SynapseService synapseService = SynapseService.getInstance();
                if(synapseService != null) {
                    Intent synapseIntent = new Intent(synapseService, LegacyCallerInfoService.class);
                    synapseIntent.putExtra("photo", smallImg);
                    synapseIntent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    synapseService.startService(synapseIntent);
                }
            }
            pos = 0;
        }

        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        // Only non-empty images replace the held ones, so a null or empty answer keeps the old
        // bytes.
        if (largeImg != null && largeImg.length > 0) {
            mTempPerson[qid].getPhoto().setLargeImage(largeImg);

            mIsUpdated = true;
        }

        if (smallImg != null && smallImg.length > 0) {
            mTempPerson[qid].getPhoto().setSmallImage(smallImg);
            mIsUpdated = true;

            // When no large image arrives, the small one stands in for it. Example: small 500
            // bytes and large null leave both images as the same 500 bytes; an empty but non-null
            // large array does not trigger this.
            if (largeImg == null) {
                mTempPerson[qid].getPhoto().setLargeImage(smallImg);
            }
        }

        if (mTempPerson[qid].getPhoto().getVersion() != photoVersion) {
            mTempPerson[qid].getPhoto().setVersion(photoVersion);

            mIsUpdated = true;
        }

        if (mIsUpdated == true) {
            // Any change drops the cached bitmap so it is rebuilt from the new bytes.
            mTempPerson[qid].getPhoto().setSmallImageBitmapCached(null);
        }

        Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoPhotoSuccess]" +
                " update = " + mIsUpdated + " smallImage.len = " + (smallImg == null ? 0 : smallImg.length)
                + " largeImage.len = " + (largeImg == null ? 0 : largeImg.length));

        // The two fixed tid values keep the slot changes but skip the merge, owner photo and
        // broadcast.
        if (tid == 16378L || tid == 16379L) {
            return;
        }

        String key = makeKey(mTempPerson[qid].getEmailAddr(), mTempPerson[qid].getDomain());
        updatePersonDB(qid, key);
        Person p = mPersonPool.get(key);
        Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoPhotoSuccess] key = " +key+" : updatePersonDB  --> broadcastEvent ");

        // update owner photo
        if(mTempPerson[qid].identityEquals(SnailPhoneManager.getInstance().config.getMyPerson())) {
            SnailPhoneManager.getInstance().config.saveMyPhoto(
                    mTempPerson[qid].getPhoto().getSmallImage(),
                    mTempPerson[qid].getPhoto().getLargeImage());
        }

        {
            // params is the photo of the pooled person, which updatePersonDB has just merged from
            // the slot.
            broadcastEvent(PersonDBEventID.REQUEST_PHOTO_DONE,
                    reqOwnerID, did, pos,
                    mIsUpdated,
                    0, p.getPhoto());
        }
    }

    /**
     * Account profile step: stores a non-empty profile on the slot, merges it through
     * updatePersonDB when anything changed, and broadcasts REQUEST_PERSON_DONE. For reqOwnerID 20
     * it starts LegacyCallerInfoService with name, person, division, photo and matching number;
     * for any other owner it stops that service.
     */
    @Override
    public void onGetUserAccountInfoProfileSuccess(int qid, long tid, int latestVersion, byte[] profile) {

        int did = getDID(tid);

        Log.i(LOGTAG,"[PersonDBAccessor.onGetUserAccountInfoProfileSuccess] qid = " + qid + " did = " + did
                 + " latestVrsion = " + latestVersion);

        if (did < 0 || did > Integer.MAX_VALUE) {
            Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoProfileSuccess] Not Updated : did = " + did);
            return;
        }

        int reqOwnerID = getReqOwnerID(tid);
        int pos = getPos(tid);

        if (tid == 16378L || tid == 16379L) {
            Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoProfileSuccess] Not Updated : did = "
                    + did + " tid = " + tid);
            return;
        }

        {
            // An empty profile leaves the version as it is, so a later request still sees the old
            // version.
            if (profile != null && profile.length > 0) {
                Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoProfileSuccess] Updated : qid = "
                        + qid + " did = " + did
                + " getVersion = " + mTempPerson[qid].getVersion() + " latestVersion = " + latestVersion);
                mTempPerson[qid].setVersion(latestVersion);
                mTempPerson[qid].setProfile(profile);

                mIsUpdated = true;

            } else {

                Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoProfileSuccess] Not Updated : did = "
                        + did + " profile is NULL ");
            }
        }
        String key = makeKey(mTempPerson[qid].getEmailAddr(), mTempPerson[qid].getDomain());

        // mIsUpdated may already be true from the target step, so a new person is merged even when
        // no profile arrived.
        if (mIsUpdated) {
            updatePersonDB(qid, key);
            Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoProfileSuccess] key = " +key+" : updatePersonDB  --> broadcastEvent ");
        }

        if(reqOwnerID == 20) {
            Person p = mPersonPool.get(key);
            if (p.getName() != null) {
                SynapseService synapseService = SynapseService.getInstance();
                if(synapseService != null) {
                    Intent synapseIntent = new Intent(synapseService, LegacyCallerInfoService.class);
                    String name = p.getName();
                    // The name gets one suffix: the job title when it has more than one character,
                    // else the rank name under the same rule, else none.
                    if(p.getJobTitle() != null && p.getJobTitle().length() >  1) {
                        name = name + " " + p.getJobTitle();
                    } else if(p.getRankName() != null && p.getRankName().length() >  1){
                        name = name + " " + p.getRankName();
                    }
                    Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoProfileSuccess]" +
                            " name = " + p.getName() + " (" + p.getJobTitle() + ")(" +p.getRankName()+ ")");
                    synapseIntent.putExtra("name", name);
                    synapseIntent.putExtra("person", p);

                    if(p.getDivName() != null) {
                        synapseIntent.putExtra("div_name", p.getDivName());
                    }

                    if(p.getPhoto().getSmallImage() != null) {
                        synapseIntent.putExtra("photo", p.getPhoto().getSmallImage());
                    }

                    String phoneNumberString = p.getCNumberStringWithType("legm");
                    Log.i(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoProfileSuccess]  TYPE_LEGACY_MOBILE cnumber = " + phoneNumberString);
                    int index = -1;

                    // the first four characters hold the number's index
                    if (phoneNumberString != null) {
                        String tmpIndex = phoneNumberString.substring(0, 4);
                        try {
                            index = Integer.valueOf(tmpIndex);
                            Log.i(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoProfileSuccess]  Integer.valueOf('" + tmpIndex + "') = " + index );
                        } catch (NumberFormatException e) {
                            Log.e(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoProfileSuccess] Invalid Integer.valueOf( " + tmpIndex + ")" );
                        }
                    }

                    if(index < 0) {
                        phoneNumberString = p.getCNumberStringWithType("legf");
                        if (phoneNumberString != null) {
                            String tmpIndex = phoneNumberString.substring(0, 4);
                            try {
                                index = Integer.valueOf(tmpIndex);
                                Log.i(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoProfileSuccess]  Integer.valueOf('" + tmpIndex + "') = " + index );
                            } catch (NumberFormatException e) {
                                Log.e(LOGTAG, ">> [PersonDBAccessor.onGetUserAccountInfoProfileSuccess] Invalid Integer.valueOf( " + tmpIndex + ")" );
                            }
                        }
                    }
                    // The number is added only when its prefix equals the tid's pos; with no
                    // parsed prefix index stays -1 and no number is added.
                    if(index == pos) {
                        synapseIntent.putExtra("phoneNumber", SynapseUtils.PhoneNumber.insertHyphen(phoneNumberString.substring(4)));
                    }

                    synapseIntent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    synapseService.startService(synapseIntent);
                }
            }
            // The broadcast for reqOwnerID 20 reports pos as 0.
            pos = 0;
        } else {
            // Any other owner stops LegacyCallerInfoService.
            Context mContext = SynapseService.getInstance();
            if(mContext != null) {
                mContext.stopService(new Intent(mContext, LegacyCallerInfoService.class));
            }
        }

        {
            // The pooled person is read again because updatePersonDB may just have added it.
            Person p2 = mPersonPool.get(key);
            broadcastEvent(PersonDBEventID.REQUEST_PERSON_DONE,
                    reqOwnerID, did, pos,
                    mIsUpdated,
                    0, p2);
        }
    }

    /**
     * First account step for a qid: seeds the slot from the pool, the cache or a new Person with
     * the answer's port and the current status id, and broadcasts REQUEST_PERSON_DONE at once, so
     * subscribers can get this event again when the profile or numbers step finishes.
     */
    @Override
    public void onGetUserAccountInfoTargetDetermined(int qid, final long tid, final String fromEmailAddr, final String fromDomain, final int port) {
        int did = getDID(tid);

        Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoTargetDetermined]  " + fromEmailAddr + " : "+ fromDomain+ " did = " + did);
        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }


        String key = makeKey(fromEmailAddr, fromDomain);
        Person p = mPersonPool.get(key);
        if(p == null) {
            p = mPersonCacheDBHelper.getPersonByEmailAddr(fromEmailAddr, fromDomain);
            if(p == null) {
                p = new Person(fromEmailAddr, null, fromDomain, port);
                // A new person gets local DB id -1, as people handed out from the pools do.
                p.setLocalDBID(-1);
                mIsUpdated = true;
                Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoTargetDetermined] qid = " + qid +" mIsUpdated = " +mIsUpdated+" : "+ fromEmailAddr + " : "+ fromDomain + " <-- new Person()" );
            } else {
                mIsUpdated = true;
                Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoTargetDetermined] qid = " + qid +" mIsUpdated = " +mIsUpdated+" : "+ fromEmailAddr + " : "+ fromDomain + " <-- mPersonCacheDBHelper.getPersonByEmailAddr()" );
            }
        } else {
            // The pooled person is copied, so the later steps work on the copy and reach the
            // pooled object only through updatePersonDB's copy when something changed.
            p = new Person(p);
            p.setLocalDBID(-1);
            mIsUpdated = false;
            Log.i(LOGTAG, "[PersonDBAccessor.onGetUserAccountInfoTargetDetermined] qid = " + qid +"  mIsAdded :  " + fromEmailAddr+ " : " + fromDomain
                    + " status_msg = " + p.getStatusMsg() + " version = " + p.getVersion()
                    + " <-- mPersonPool.get()");
        }

        mTempPerson[qid] = p;

        mTempPerson[qid].setPort(port);
        {
            String status_id = mStatusPool.get(key);
            if(status_id != null) {
                mTempPerson[qid].setStatusID(status_id);
            }
        }

        int reqOwnerID = getReqOwnerID(tid);
        int pos = getPos(tid);

        {
            broadcastEvent(PersonDBEventID.REQUEST_PERSON_DONE,
                    reqOwnerID, did, pos,
                    mIsUpdated,
                    0, p);
        }
    }

    /**
     * Removing the status entry lets the next requestStatusInList for this address send a new
     * request instead of returning the stale value.
     */
    @Override
    public void onGetUserAccountStatusFailure(final long tid, final String fromEmailAddr, final String fromDomain,
                                              SnailPhoneEngine.ErrorType errorType,
                                              final SnailPhoneEngine.ReasonType reasonType, final String desc) {
        int reqOwnerID = getReqOwnerID(tid);
        int did = getDID(tid);
        int pos = getPos(tid);

        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        {
            String key = makeKey(fromEmailAddr, fromDomain);
            mStatusPool.remove(key);

            broadcastEvent(PersonDBEventID.REQUEST_STATUS_FAILURE,
                    reqOwnerID, did, pos,
                    true,
                    reasonType.value(), desc);
        }
    }

    /**
     * Stores the status id and applies it to the pooled account person if present; people created
     * later pick it up from mStatusPool. JContact people are not touched.
     */
    @Override
    public void onGetUserAccountStatusSuccess(final long tid,
                                              final String fromEmailAddr,
                                              final String fromDomain,
                                              final String status_id) {
        int reqOwnerID = getReqOwnerID(tid);
        int did = getDID(tid);
        int pos = getPos(tid);

        if (did < 0 || did > Integer.MAX_VALUE) {
            return;
        }

        {
            String key = makeKey(fromEmailAddr, fromDomain);
            mStatusPool.put(key, status_id);
            Person p = mPersonPool.get(key);
            if(p != null) {
                p.setStatusID(status_id);
            }

            broadcastEvent(PersonDBEventID.REQUEST_STATUS_DONE,
                    reqOwnerID, did, pos,
                    true,
                    0, status_id);
        }
    }

    /**
     * Uses qid 2, the same qid as single photo requests; list requests use qid 3.
     */
    public synchronized Person requestPerson(int reqOwnerID, int did, int pos, String emailAddr, String domain, boolean large, boolean forceUpdate) {
        return _requestPerson(2, reqOwnerID, did, pos, emailAddr, domain, large, forceUpdate);
    }

    /**
     * Sends a full account request for vid with every version 0 and no pool or cache lookup; the
     * answer is merged by the callbacks under the address the engine reports. Large requests add
     * bit 8 to 0x66, giving 110.
     */
    public synchronized boolean requestPersonByCID(int reqOwnerID, int did, int pos, String vid, String domain, boolean large) {
        long tid = makeTID(reqOwnerID, did, pos, 0);

        int compType = 0x66;
        if (large) {
            compType |= 8;
        }

        return !mUAMHandler.manager.engine.uamGetUserAccountInfo(2, tid, vid, domain,
                0, 0, 0, 0, compType).isFail();
    }

    /**
     * The object name is sent with a leading "!" in place of an address, with every version 0, so
     * the person is found through the answer's target-determined step.
     */
    public synchronized boolean requestPersonByObjName(int reqOwnerID, int did, int pos, String objName, String domain, boolean large) {
        Log.i(LOGTAG, "[PersonDBAccessor.java requestPersonByObjName]  mUAMHandler.getUserAccountInfo objName=" +objName+" domain="+domain);
        long tid = makeTID(reqOwnerID, did, pos, 0);

        objName = "!" + objName;

        int compType = 0x66;
        if (large) {
            compType |= 8;
        }

        if (mUAMHandler.manager.engine.uamGetUserAccountInfo(2, tid, objName, domain,
                0, 0, 0, 0, compType).isFail()) {
            Log.e(LOGTAG, "requestPersonByObjName Error\n");
            return false;
        }

        return true;
    }

    /**
     * Same as requestPerson but on qid 3, so list lookups can be cancelled or answered apart from
     * single lookups.
     */
    public synchronized Person requestPersonInList(int reqOwnerID, int did, int pos, String emailAddr, String domain, boolean large, boolean forceUpdate) {
        return _requestPerson(3, reqOwnerID, did, pos, emailAddr, domain, large, forceUpdate);
    }

    /**
     * A PersonItem with CNLType 0 uses the account photo path; any other type goes to the JContact
     * photo path.
     */
    public Person requestPhoto(int reqOwnerID, int did, int pos, PersonItem pi, boolean large, boolean forceUpdate) {
            if(pi.getCNLType() == 0) {
                return _requestPhoto(reqOwnerID, did, pos, pi.getEmailAddr(), pi.getDomain(), large, forceUpdate);
            } else {
                return _requestJCPhoto(reqOwnerID, did, pos, pi.getEmailAddr(), large, forceUpdate);
            }
    }

    /**
     * Sends a one-off status request with a leading "!" on the address, did 0 and pos 0, on qid 4;
     * it returns false only when the engine reports Fail.
     */
    public synchronized boolean  requestStatus(int reqOwnerID, String emailAddr, String domain) {
        long tid = makeTID(reqOwnerID, 0, 0, 0);
        emailAddr = "!" + emailAddr;

        if(mUAMHandler.manager.engine.uamGetUserAccountStatus(4, tid, emailAddr, domain) == SnailPhoneEngine.RetVal.Fail){
            return false;
        }

        return true;
    }

    /**
     * Returns the status id already known for the address. Only on the first call for an address
     * does it store the given status_id as a placeholder and ask the engine, so repeated list
     * refreshes send one request; the send result is not checked, and a status failure removes the
     * placeholder.
     */
    public synchronized String requestStatusInList(int reqOwnerID, int did, int pos, String emailAddr, String domain, String status_id) {
        String key = makeKey(emailAddr, domain);
        String old_status_id = mStatusPool.get(key);
        if (old_status_id == null)
        {
            mStatusPool.put(key, status_id);

            long tid = makeTID(reqOwnerID, did, pos, 0);
            mUAMHandler.manager.engine.uamGetUserAccountStatus(4, tid, emailAddr, domain);
        }

        return old_status_id;
    }

    /**
     * Passed straight to the cache helper; the pools are not changed.
     */
    public void setOwner(String emailAddr) {

        mPersonCacheDBHelper.setOwner(emailAddr);
    }

    /**
     * Changes only the pooled object of the matching kind; nothing is written to a database, and
     * an address not in the pool is ignored.
     */
    public void setPersonPoolFavoriteWithEmailAddr(String emailAddr, String domain, boolean isFavorite) {

        boolean is_jcontact = isDomainJContact(domain);

        String key = makeKey(emailAddr, domain);

        Person p;
        if (is_jcontact) {
            p = mJCPersonPool.get(key);
        } else {
            p = mPersonPool.get(key);
        }

        if(p != null) {
            p.setFavorite(isFavorite);
        }
    }

    /**
     * Null and already subscribed listeners are ignored, so each listener receives each event
     * once.
     */
    public void subscribe(PersonDBAccessor.CallbackListener listener) {
        synchronized(mListeners){
            if(listener != null){

                if(!mListeners.contains(listener)){
                    mListeners.add(listener);
                }

                Log.i(LOGTAG, "[PersonDBAccessor.subscribe] PersonDBAccessor.CallbackListener : " + listener.toString()+" mListeners.size = " +mListeners.size());
            }
        }

    }

    /**
     * A null or unknown listener leaves the list unchanged.
     */
    public void unsubscribe(PersonDBAccessor.CallbackListener listener) {
        synchronized(mListeners){
            if(listener != null){

                if(mListeners.contains(listener)){
                    mListeners.remove(listener);
                }

                Log.i(LOGTAG, "[PersonDBAccessor.unsubscribe] PersonDBAccessor.CallbackListener : " + listener.toString() + " count = " + mListeners.size());
            }
        }
    }



    /**
     * A PersonItem with CNLType other than 1 goes to the account path on qid 2; only type 1 uses
     * the JContact path.
     */
    public synchronized Person requestPerson(int reqOwnerID, int did, int pos, PersonItem pi, boolean large, boolean forceUpdate) {
        if(pi.getCNLType() != 1) {
            Log.i(LOGTAG, "[PersonDBAccessor requestPerson] _requestPerson " + pi.getEmailAddr());
            return _requestPerson(2, reqOwnerID, did, pos, pi.getEmailAddr(), pi.getDomain(), large, forceUpdate);
        }else {
            Log.i(LOGTAG, "[PersonDBAccessor requestPerson] _requestJCPerson " + pi.getEmailAddr());
            return requestJCPerson(2, reqOwnerID, did, pos, pi.getEmailAddr(), large, forceUpdate);
        }
    }

    /**
     * List variant on qid 3; here only CNLType 0 uses the account path and every other type goes
     * to the JContact path, unlike requestPerson.
     */
    public synchronized Person requestPersonInList(int reqOwnerID, int did, int pos, PersonItem pi, boolean large, boolean forceUpdate) {
        if(pi.getCNLType() == 0) {
            return _requestPerson(3, reqOwnerID, did, pos, pi.getEmailAddr(), pi.getDomain(), large, forceUpdate);
        }else {
            return requestJCPerson(3, reqOwnerID, did, pos, pi.getEmailAddr(), large, forceUpdate);
        }
    }

    /**
     * Returns the pooled person for an address, loading and pooling it from the cache if needed,
     * without sending a request or creating a new Person, so it returns null when neither store
     * has the address.
     */
    public synchronized Person getPerson(String emailAddr, String domain) {

        boolean is_jcontact = isDomainJContact(domain);

        String key = makeKey(emailAddr, domain);

        Person p;
        if (is_jcontact) {
            p = mJCPersonPool.get(key);
        } else {
            p = mPersonPool.get(key);
        }

        if (p == null) {
            p = mPersonCacheDBHelper.getPersonByEmailAddr(emailAddr, domain);

            if(p != null) {
                if (is_jcontact) {
                    mJCPersonPool.put(key, p);
                } else {
                    mPersonPool.put(key, p);
                }
            }
        } else {
            p.setLocalDBID(-1);
        }

        if(p != null && !is_jcontact) {
            String status_id = mStatusPool.get(key);
            if(status_id != null) {
                p.setStatusID(status_id);
            }
        }

        return p;
    }

    // the domain is not part of the key
    private String makeKey(String emailAddr, String domain) {
        // Because of this, people and status ids stored under one domain are found for any domain
        // with the same address; JContact people are kept apart only by having their own pool.
        return emailAddr;
    }

}
