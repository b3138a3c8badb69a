package com.batch.android.query.response;

import android.content.Context;

import com.batch.android.CodeErrorInfo;
import com.batch.android.CodeErrorInfoType;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.batch.android.Resource;
import com.batch.android.core.Condition;
import com.batch.android.json.JSONArray;
import com.batch.android.json.JSONException;
import com.batch.android.json.JSONObject;
import com.batch.android.query.QueryType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for query responses: holds the id, type and application context, and provides the shared
 * parsers. Malformed input surfaces as JSONException, and a null argument passed to an array
 * parser throws NullPointerException.
 */
public abstract class QueryResponse
{
    private Context context;
    private String queryId;
    private QueryType queryType;

    /**
     * Initialize a query response
     *
     * @param context   Context to use
     * @param queryType The query type
     * @param json      The json representing the received object with advice about the query.
     * @throws JSONException If the Json could not be parsed.
     */
    public QueryResponse(Context context, QueryType queryType, JSONObject json) throws JSONException
    {
        // A missing "id" throws JSONException before the null checks of the other constructor run.
        this(context, queryType, json.getString("id"));
    }

    /**
     * Initialize a query response
     *
     * @param context   Context to use
     * @param queryType The query type
     * @param queryID   The query ID
     */
    public QueryResponse(Context context, QueryType queryType, String queryID)
    {
        if (context == null)
        {
            throw new NullPointerException("context==null");
        }
        if (queryID == null)
        {
            throw new NullPointerException("queryID==null");
        }
        if (queryType == null)
        {
            throw new NullPointerException("queryType==null");
        }

        // Keeps the application context rather than the one passed in, so no shorter-lived context
        // is held.
        this.context = context.getApplicationContext();
        this.queryId = queryID;
        this.queryType = queryType;
    }

    /**
     * Every element needs string "n" and "v" fields. A repeated name keeps the last value, e.g.
     * [{n:a,v:1},{n:a,v:2}] gives a=2.
     */
    private static Map<String, String> parseData(JSONArray jsonArray) throws JSONException
    {
        Map<String, String> map = new HashMap<>();

        if (jsonArray.length() > 0)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject dataElem = jsonArray.getJSONObject(i);
                map.put(dataElem.getString("n"), dataElem.getString("v"));
            }
        }

        return map;
    }

    /**
     * Parses the condition array.
     *
     * @param jsonArrayConditions The json array of conditions
     * @return The list of conditions
     * @throws JSONException
     */
    protected List<Condition> parseConditions(JSONArray jsonArrayConditions) throws JSONException
    {
        // Each element needs "t" and "v". Output order follows the array order.
        if (jsonArrayConditions == null)
        {
            throw new NullPointerException("Null json");
        }

        List<Condition> conditionsList = new ArrayList<>(jsonArrayConditions.length());
        for (int i = 0; i < jsonArrayConditions.length(); i++)
        {
            JSONObject elem = jsonArrayConditions.getJSONObject(i);

            Condition newCond = new Condition(Condition.ConditionType.fromString(elem.getString("t")), elem.getString("v"));
            conditionsList.add(newCond);
        }
        return conditionsList;
    }

    /**
     * Parses the given Promotions
     *
     * @param promotionArray The JsonArray of Promotions to parse
     * @return The list of Offers
     * @throws JSONException If the Json could not be parsed.
     */
    protected List<Offer> parseOffers(JSONArray promotionArray) throws JSONException
    {
        // An empty array yields a new empty list rather than failing.
        if (promotionArray == null)
        {
            throw new NullPointerException("Null promotionArray");
        }
        if (promotionArray.length() <= 0)
        {
            return new ArrayList<>(0);
        }

        List<Offer> promotionList = new ArrayList<>(promotionArray.length());
        for (int i = 0; i < promotionArray.length(); i++)
        {
            JSONObject promotionObject = promotionArray.getJSONObject(i);
            Offer promotionData = parseOffer(promotionObject);

            promotionList.add(promotionData);
        }

        return promotionList;
    }

    /**
     * Parsing offer info for QueryResponse
     *
     * @param jsonObject
     * @return the offer info
     * @throws JSONException
     */
    private OfferInfo parseOfferInfo(JSONObject jsonObject) throws JSONException
    {
        // "id", "r" and "tok" are required. "data" is optional, and when absent or null the map
        // stays empty.
        String offerId = jsonObject.getString("id");
        String reference = jsonObject.getString("r");
        Map<String, String> data = new HashMap<>();

        if (jsonObject.has("data") && !jsonObject.isNull("data"))
        {
            JSONArray dataJsonArray = jsonObject.getJSONArray("data");
            data.putAll(parseData(dataJsonArray));
        }

        String tracking = jsonObject.getString("tok");

        return new OfferInfo(offerId, reference, tracking, data);
    }

    /**
     * Parse every bundle resources for QueryResponse
     *
     * @param json
     * @return response
     * @throws JSONException
     */
    private List<Resource> parseBundleResources(JSONObject json) throws JSONException
    {
        // Returns null, not an empty list, when "res" is absent or null, so callers must check.
        // Resources found here are tagged with this bundle's "r".
        JSONArray ressourcesArray = null;

        if (json.has("res") && !json.isNull("res"))
        {
            ressourcesArray = json.getJSONArray("res");
        }

        List<Resource> response = null;
        if (ressourcesArray != null)
        {
            response = parseResourceArray(ressourcesArray, json.getString("r"));
        }

        return response;
    }

    /**
     * Parse every bundle features for QueryResponse
     *
     * @param json
     * @return featureList
     * @throws JSONException
     */
    private List<Feature> parseBundleFeatures(JSONObject json) throws JSONException
    {
        // Returns null, not an empty list, when "feat" is absent or null. Features found here are
        // tagged with this bundle's "r".
        JSONArray featuresJsonArray = null;

        if (json.has("feat") && !json.isNull("feat"))
        {
            featuresJsonArray = json.getJSONArray("feat");
        }

        List<Feature> featuresArray = null;
        if (featuresJsonArray != null)
        {
            featuresArray = parseFeatureArray(featuresJsonArray, json.getString("r"));
        }

        return featuresArray;
    }

    /**
     * Get response id
     *
     * @return response id
     */
    public String getId()
    {
        return queryId;
    }

    /**
     * Get type
     *
     * @return query type
     */
    public QueryType getType()
    {
        return queryType;
    }

    /**
     * Get context
     *
     * @return context
     */
    protected Context getContext()
    {
        return context;
    }

    /**
     * Parse every features for QueryResponse
     *
     * @param jsonArray
     * @return List of Features
     * @throws JSONException
     */
    protected List<Feature> parseFeatures(JSONArray jsonArray) throws JSONException
    {
        // Top-level features of an offer carry a null bundle reference.
        return parseFeatureArray(jsonArray, null);
    }

    /**
     * Parses the given Promotion.
     *
     * @param promotion The Json Promotion to parse
     * @return The Promotion as a typed object
     * @throws JSONException If the Json could not be parsed.
     */
    protected Offer parseOffer(JSONObject promotion) throws JSONException
    {
        // Top-level "feat" and "res" are required. Bundle features and resources are appended
        // after them, e.g. 2 top-level features plus a bundle with 1 feature gives 3, and only the
        // last is tagged with the bundle reference.
        OfferInfo info = parseOfferInfo(promotion);
        List<Feature> featureList = parseFeatures(promotion.getJSONArray("feat"));
        List<Resource> ressourceList = parseResources(promotion.getJSONArray("res"));
        List<String> bundleRefList = new ArrayList<>();

        if (promotion.has("bundles") && !promotion.isNull("bundles"))
        {
            JSONArray bundlesJsonArray = promotion.getJSONArray("bundles");

            for (int i = 0; i < bundlesJsonArray.length(); i++)
            {
                JSONObject elem = bundlesJsonArray.getJSONObject(i);

                if (elem.has("r") && !elem.isNull("r"))
                {
                    bundleRefList.add(elem.getString("r"));
                }
                else
                {
                    // A bundle without a reference fails the whole offer instead of being skipped.
                    throw new JSONException("Missing r(reference) propertie for bundle");
                }

                List<Feature> featListFromBundle = parseBundleFeatures(elem);

                if (featListFromBundle != null)
                {
                    featureList.addAll(featListFromBundle);
                }

                List<Resource> resListFromBundle = parseBundleResources(elem);

                if (resListFromBundle != null)
                {
                    ressourceList.addAll(resListFromBundle);
                }
            }
        }
        return new Offer(info, featureList, ressourceList, bundleRefList);
    }

    /**
     * A null array throws NullPointerException. An empty one yields a new empty list. Order is
     * preserved.
     */
    private List<Feature> parseFeatureArray(JSONArray featureArray, String bundleReference) throws JSONException
    {
        if (featureArray == null)
        {
            throw new NullPointerException("Null featureArray");
        }
        if (featureArray.length() == 0)
        {
            return new ArrayList<>(0);
        }

        List<Feature> featuresList = new ArrayList<>(featureArray.length());

        for (int i = 0; i < featureArray.length(); i++)
        {
            JSONObject elem = featureArray.getJSONObject(i);
            Feature newFeature = parseFeature(elem, bundleReference);

            featuresList.add(newFeature);
        }

        return featuresList;
    }

    /**
     * Parse every resources for QueryResponse
     *
     * @param jsonArray
     * @return List of Resources
     * @throws JSONException
     */
    protected List<Resource> parseResources(JSONArray jsonArray) throws JSONException
    {
        // Top-level resources carry a null bundle reference.
        return parseResourceArray(jsonArray, null);
    }

    /**
     * Parse a Resource for QueryResponse
     *
     * @param elem
     * @return a Resource
     * @throws JSONException
     */
    private Resource parseResource(JSONObject elem, String parentBundleRef) throws JSONException
    {
        // Both "r" and "val" are required, and "val" must be readable as an int.
        String reference = elem.getString("r");
        int value = elem.getInt("val");
        return new Resource(reference, parentBundleRef, value);
    }


    /**
     * Parse a CodeErrorInfo for QueryResponse
     *
     * @param json
     * @return CodeErrorInfo
     * @throws JSONException
     */
    protected CodeErrorInfo parseErrorInfo(JSONObject json) throws JSONException
    {
        // Returns null when "infos" is absent or null. An unknown type throws. Missing "conds"
        // leaves the conditions null rather than empty.
        CodeErrorInfo errorInfo = null;

        if (json.has("infos") && !json.isNull("infos"))
        {
            JSONObject infoJson = json.getJSONObject("infos");
            CodeErrorInfoType type = CodeErrorInfoType.fromString(infoJson.getString("type"));

            if (type == null)
            {
                throw new JSONException("Unknown infos type : " + infoJson.getString("type"));
            }

            List<Condition> conditions = null;

            if (infoJson.has("conds") && !infoJson.isNull("conds"))
            {
                conditions = this.parseConditions(infoJson.getJSONArray("conds"));
            }

            errorInfo = new CodeErrorInfo(type, conditions);
        }

        return errorInfo;
    }

    /**
     * Parse a Ressource Array
     *
     * @param ressourceArray
     * @return a list of Resources
     * @throws JSONException
     */
    private List<Resource> parseResourceArray(JSONArray ressourceArray, String bundleReference) throws JSONException
    {
        // A null array throws NullPointerException. An empty one yields a new empty list. Order is
        // preserved.
        if (ressourceArray == null)
        {
            throw new NullPointerException("ressourcesArray==null");
        }
        if (ressourceArray.length() == 0)
        {
            return new ArrayList<>(0);
        }

        List<Resource> ressourceList = new ArrayList<>(ressourceArray.length());
        for (int i = 0; i < ressourceArray.length(); i++)
        {
            JSONObject elem = ressourceArray.getJSONObject(i);
            Resource newRessource = parseResource(elem, bundleReference);
            ressourceList.add(newRessource);
        }

        return ressourceList;
    }

    /**
     * Parse a Feature
     *
     * @param elem
     * @return a Feature
     * @throws JSONException
     */
    private Feature parseFeature(JSONObject elem, String parentBundleRef) throws JSONException
    {
        // Only "r" is required. A missing or null "val" stays null, and a missing or null "ttl"
        // stays 0.
        String reference = elem.getString("r");
        String value = null;
        long ttl = 0;

        if (elem.has("val") && !elem.isNull("val"))
        {
            value = elem.getString("val");
        }
        if (elem.has("ttl") && !elem.isNull("ttl"))
        {
            ttl = elem.getLong("ttl");
        }

        return new Feature(reference, parentBundleRef, value, ttl);
    }
}
