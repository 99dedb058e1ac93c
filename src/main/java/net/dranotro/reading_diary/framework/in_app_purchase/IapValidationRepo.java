/*
 * Keeps the accepted purchase validations in memory and persists them as JSON in SharedPreferences
 * under key, with a hash of that JSON in a second entry under key + "_hash". refresh is the load
 * path: it reads and checks the stored JSON, keeps only the newest validation per product, and
 * drops expired or mismatched ones. The dropped entries are remembered in a pending list, which
 * callers may re-check and then clear. Writers change the list first and call save to persist, and
 * a null context or empty key makes persistence a no-op.
 */
package net.dranotro.reading_diary.framework.in_app_purchase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.core.common.util.HashUtils;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IapValidationRepo {

    private String key;

    /**
     * load replaces this with a new list, so a list returned earlier by refresh stops reflecting
     * later loads.
     */
    private List<IapValidation> validations = new ArrayList<>();
    /**
     * Filled by removeInvalid and exposed through getPending. Entries stay until clearPending
     * runs, which removeInvalid itself does first.
     */
    private List<IapValidation> pendingRemovals = new ArrayList<>();

    public IapValidationRepo(String key) {
        this.key = key;
    }

    private String hashKey(String key) {
        return key + "_hash";
    }

    private String computeHash(String s) {
        return HashUtils.hash(s);
    }

    /**
     * Invalid entries are collected first and deleted afterwards, so the list is not changed while
     * it is being iterated. Deleting by product id removes every entry for that product. The list
     * is saved only if something was dropped.
     */
    private void removeInvalid(Context context) {
        clearPending();
        for (IapValidation validation : validations) {
            if (validation.isNotValid()) {
                pendingRemovals.add(validation);
            }
        }
        for (IapValidation validation : pendingRemovals) {
            deleteByProductId(context, validation.productId, false);
        }
        if (!pendingRemovals.isEmpty()) {
            save(context);
        }
    }

    /**
     * Wrapped in a new ArrayList because Arrays.asList alone returns a fixed-size list, on which
     * later add and remove calls would throw.
     */
    private List<IapValidation> parseJson(String jsonString) {
        Gson gson = new GsonBuilder().create();
        IapValidation[] array = gson.fromJson(jsonString, IapValidation[].class);
        return new ArrayList<>(Arrays.asList(array));
    }

    /**
     * Starting from an empty list means a missing key, null context or absent entry leaves the
     * repo empty instead of holding stale data.
     */
    private void load(Context context) {
        validations = new ArrayList<>();
        if (StringUtils.isNullOrEmpty(key) || context == null) {
            return;
        }
        String jsonString = PrefsHelper.getString(context, key);
        if (StringUtils.isNullOrEmpty(jsonString)) {
            return;
        }
        String hash = PrefsHelper.getString(context, hashKey(key));
        Logger.logDebug("IapValidationRepo", "load() stringData = " + jsonString + ", hash = " + hash);
        // Stored data whose hash doesn't match is discarded
        if (!computeHash(jsonString).equals(hash)) {
            clear(context);
            return;
        }
        validations = parseJson(jsonString);
    }

    // Keeps only the latest validation per product
    private void dedupe(Context context) {
        // Losing entries are queued by order id and deleted after the scan. Two entries with equal
        // purchase times are both kept, since neither branch fires. For example, entries for
        // product p at times 100 and 200 queue the first one's order id, remove it, and then save.
        Map<String, IapValidation> map = new HashMap<>();
        List<String> ids = new ArrayList<>();
        for (IapValidation validation : validations) {
            String productId = validation.productId;
            if (map.containsKey(productId)) {
                IapValidation old = map.get(productId);
                if (old.purchaseTimeInMillis < validation.purchaseTimeInMillis) {
                    map.put(productId, validation);
                    ids.add(old.orderId);
                } else if (old.purchaseTimeInMillis > validation.purchaseTimeInMillis) {
                    ids.add(validation.orderId);
                }
            } else {
                map.put(productId, validation);
            }
        }
        for (String orderId : ids) {
            deleteByOrderId(context, orderId, false);
        }
        if (ids.size() > 0) {
            save(context);
        }
    }

    private String toJson() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(validations);
    }

    /**
     * Stores and persists in one step, replacing any earlier entry for the same product.
     */
    public void add(Context context, IapValidation validation) {
        addValidation(context, validation, true);
    }

    /**
     * Passing false for save lets a caller make several changes before a single save.
     */
    public void addValidation(Context context, IapValidation validation, boolean save) {
        Logger.logDebug("IapValidationRepo", "IapValidationRepo::add()");
        deleteByProductId(context, validation.productId, false);
        validations.add(validation);
        if (save) {
            save(context);
        }
    }

    /**
     * When key is empty or the context is null, this returns early and leaves even the in-memory
     * list untouched.
     */
    public void clear(Context context) {
        if (StringUtils.isNullOrEmpty(key) || context == null) {
            return;
        }
        validations.clear();
        SharedPreferences.Editor editor = PrefsHelper.getEditor(context);
        editor.remove(key);
        editor.remove(hashKey(key));
        editor.apply();
    }

    public void clearPending() {
        pendingRemovals.clear();
    }

    public void deleteByOrderId(Context context, String orderId, boolean save) {
        Logger.logDebug("IapValidationRepo", "IapValidationRepo::deleteByOrderId() orderId = " + orderId);
        // Walks backwards so that removing by index does not skip the following element. Every
        // entry with this order id is removed.
        for (int i = validations.size() - 1; i >= 0; i--) {
            IapValidation v = validations.get(i);
            if (v.orderId.equals(orderId)) {
                validations.remove(i);
            }
        }
        if (save) {
            save(context);
        }
    }

    public void deleteByProductId(Context context, String productId, boolean save) {
        Logger.logDebug("IapValidationRepo", "IapValidationRepo::deleteByProductId() productId = " + productId);
        // An empty product id removes nothing.
        if (StringUtils.isNullOrEmpty(productId)) {
            return;
        }
        for (int i = validations.size() - 1; i >= 0; i--) {
            IapValidation v = validations.get(i);
            if (v.productId.equals(productId)) {
                validations.remove(i);
            }
        }
        if (save) {
            save(context);
        }
    }

    /**
     * Reloads lazily when the in-memory list is empty, then returns the first entry for the
     * product that passes isValid, or null.
     */
    public IapValidation findValid(Context context, String productId) {
        if (context == null || StringUtils.isNullOrEmpty(productId)) {
            return null;
        }
        if (isEmpty()) {
            refresh(context);
        }
        for (IapValidation validation : validations) {
            if (validation.productId.equals(productId) && validation.isValid()) {
                return validation;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so clearPending also empties what callers hold.
     */
    public List<IapValidation> getPending() {
        return pendingRemovals;
    }

    public boolean isEmpty() {
        return validations == null || validations.isEmpty();
    }

    /**
     * dedupe needs the freshly loaded list. removeInvalid runs last so its pending list holds only
     * entries that survived dedupe.
     */
    public List<IapValidation> refresh(Context context) {
        load(context);
        dedupe(context);
        removeInvalid(context);
        return validations;
    }

    /**
     * The JSON and its hash go through one editor and one apply, so the pair that load checks is
     * written together.
     */
    public void save(Context context) {
        if (StringUtils.isNullOrEmpty(key) || context == null) {
            return;
        }
        String jsonString = toJson();
        Logger.logDebug("IapValidationRepo", "save() jsonString = " + jsonString + ", hash = " + computeHash(jsonString));
        SharedPreferences.Editor editor = PrefsHelper.getEditor(context);
        editor.putString(key, jsonString);
        editor.putString(hashKey(key), computeHash(jsonString));
        editor.apply();
    }
}
