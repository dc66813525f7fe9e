/*
 * Connects the app's in-app purchase base service to the Amazon purchasing SDK. An observer
 * registered with PurchasingManager receives each SDK callback and hands the response to its own
 * AsyncTask for processing. The usual chain is: SDK available or activity resume, then a user id
 * request, then the current user is set and item data is requested for every SKU in the two price
 * maps, then purchase updates are requested from a stored offset. Purchase state, including the
 * "offset" key that lets updates resume where the last page ended, lives in SharedPreferences
 * named after the current user id. The observer field is static, so each registration replaces the
 * previous one.
 */
package com.privotec.mobile.acs.services.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonInAppPurchaseService extends InAppPurchaseServiceBase
{
	/**
	 * Shared by all instances; activityResumes only sends a request once an observer has been
	 * registered here.
	 */
	private static AmazonPurchaseObserver mPurchaseObserver = null;
	/**
	 * The comparison in setCurrentUser is case-insensitive, so this value only changes for an id
	 * that differs in more than letter case.
	 */
	private String currentUser = "";

	/**
	 * The preferences file name is the current user id, so each Amazon user gets separate stored
	 * values.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		SharedPreferences settings = mMainActivity.getSharedPreferences(getCurrentUser(), Context.MODE_PRIVATE);
		return settings;
	}

	@Override
	public void activityResumes()
	{
		// The user id response starts the chain that ends in a purchase updates request, so
		// resuming re-syncs purchases.
		if (mPurchaseObserver != null)
		{
			// check for purchase updates
			PurchasingManager.initiateGetUserIdRequest();
		}
	};
	
	/**
	 * Replaces the static observer; registerObservers does the same using the main activity's
	 * application context.
	 */
	public void activityStart(Context appContext)
	{
		mPurchaseObserver = new AmazonPurchaseObserver(appContext);
		// setup IAP Observer for Amazon
		PurchasingManager.registerObserver(mPurchaseObserver);
	}

	private void printReceipt(Receipt receipt) {
		mMainActivity.log(String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
				receipt.getItemType(),
				receipt.getSku(),
				receipt.getSubscriptionPeriod()));
	}

	@Override
	public void purchaseImpl()
	{
		try
		{
			// mSku comes from the base class; the outcome arrives later through
			// onPurchaseResponse, and an exception here is only printed.
			String productId = mSku;
			PurchasingManager.initiatePurchaseRequest(productId);
		} catch (Exception e)
		{
			System.out.println("in app purchase: purchaseImpl() Exception");
		}
	}

	String getCurrentUser() {
		return currentUser;
	}

	/**
	 * Switching users reloads stored data for the new id. For example, "ABC" followed by "abc"
	 * keeps the current user and skips restoreDatabase.
	 */
	void setCurrentUser(String uid) {
		if (!currentUser.equalsIgnoreCase(uid)) {
			currentUser = uid;
			restoreDatabase();
		}
	}

	@Override
	protected String getUserPreferences(String key) {
		return getSharedPreferencesForCurrentUser().getString(key, null);
	}

	@Override
	protected void registerObservers() {
		mPurchaseObserver = new AmazonPurchaseObserver(mMainActivity.getApplicationContext());
		PurchasingManager.registerObserver(mPurchaseObserver);

	}

	@Override
	protected void setUserPreferences(String key, String value) {
		// The base class handles the value first; then it is written to the current user's
		// preferences file.
		super.setUserPreferences(key, value);
		// Synchronizing on the service serializes writers such as offset saves from background
		// tasks; commit writes synchronously before the lock is released.
		synchronized (this) {
			SharedPreferences.Editor editor = getSharedPreferencesForCurrentUser().edit();
			editor.putString(key, value);
			editor.commit();
		}
	}
	@Override
	protected void saveUserPreferences() {
		super.saveUserPreferences();
	}

	private class AmazonPurchaseObserver extends BasePurchasingObserver{

		/**
		 * Preference key holding the last purchase-updates offset for each user.
		 */
		private static final String OFFSET = "offset";

		public AmazonPurchaseObserver(Context appContext) {
			super(appContext);
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {

			if (mMainActivity.isLogEnable()) {
				System.out.println("onGetUserIdResponse recieved: Response -" + getUserIdResponse);
				System.out.println("RequestId:" + getUserIdResponse.getRequestId());
				System.out.println("IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
			}

			// AsyncTask runs doInBackground off the main thread, while onPostExecute runs back on
			// the main thread.
			GetUserIdAsyncTask task = new GetUserIdAsyncTask();
			task.execute(getUserIdResponse);

		}

		@Override
		public void onItemDataResponse(ItemDataResponse itemDataResponse) {

			if (mMainActivity.isLogEnable()) {
				System.out.println("onItemDataResponse recieved");
				System.out.println("ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
				System.out.println("ItemDataRequestId" + itemDataResponse.getRequestId());
			}
			ItemDataAsyncTask task = new ItemDataAsyncTask();
			task.execute(itemDataResponse);


		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			if (mMainActivity.isLogEnable()) {
				System.out.println("onPurchaseResponse recieved");
				System.out.println("PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
			}

			PurchaseAsyncTask task = new PurchaseAsyncTask();
			task.execute(purchaseResponse);


		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
			if (mMainActivity.isLogEnable()) {
				System.out.println("onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
				System.out.println("PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
				System.out.println("RequestID:" + purchaseUpdatesResponse.getRequestId());
			}

			PurchaseUpdatesAsyncTask task = new PurchaseUpdatesAsyncTask();
			task.execute(purchaseUpdatesResponse);

		}

		@Override
		public void onSdkAvailable(boolean isSandboxMode) {

			mMainActivity.log("isSandboxMode: " + isSandboxMode);
			// Once the SDK is ready, fetching the user id starts the item data and restore chain.
			PurchasingManager.initiateGetUserIdRequest();
		}


		private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {


			@Override
			protected Boolean doInBackground(PurchaseResponse... purchaseResponses) {

				boolean success = false;
				PurchaseResponse purchaseResponse = purchaseResponses[0];

				String userId = getCurrentUser();
				// A purchase made under a different user switches to that user, restoring their
				// data, and requests their purchase updates from the stored offset, or from the
				// beginning if none is stored.
				if (!purchaseResponse.getUserId().equals(userId)) {
					setCurrentUser(purchaseResponse.getUserId());
					Offset storedOffset = Offset.fromString(getSharedPreferencesForCurrentUser()
							.getString(OFFSET, Offset.BEGINNING.toString()));
					PurchasingManager.initiatePurchaseUpdatesRequest(storedOffset);

				}
				Receipt receipt = purchaseResponse.getReceipt();
				// Stays empty when the response carries no receipt.
				String itemId = "";
				if (receipt != null) {
					itemId = receipt.getSku();
				}

				switch (purchaseResponse.getPurchaseRequestStatus()) {
					case SUCCESSFUL:

						switch (receipt.getItemType()) {
							case ENTITLED:
								onItemPurchased(itemId);
								logAnalyticsForPurchase(itemId, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
								break;
							case CONSUMABLE:
								logAnalyticsForPurchase(itemId, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
								saveConsumablePurchaseInformation(itemId);
								logAnalyticsForPurchaseConsumableItem(itemId);
								// Only the last underscore-separated token of the SKU goes to the
								// native side. For example, "pack_coins_100" passes "100", and a
								// SKU without underscores is passed whole.
								String tokens[] = itemId.split("_");
								new ActionUtilsWrapperJni().newPurchase(tokens[tokens.length - 1]);
								break;
							default:
								break;
						}
						printReceipt(receipt);
						success = true;
						break;
					case ALREADY_ENTITLED:
						// Indicates that the user is already entitled to the
						// item for the requested SKU.
						onItemPurchased(mSku);
						success = true;
						break;
					case FAILED:
						// Indicates that the purchase failed.
						mMainActivity.log("Failed purchase for request");
                        // Tells the native side that the purchase did not go through.
                        new ActionUtilsWrapperJni().inAppPurchaseRefund();
						success = false;
						break;
					case INVALID_SKU:
						// This happens if the application returns a SKU that was
						// not recognized
						// as valid by the Appstore when attempting to purchase
						// an item.
						mMainActivity.showMessageBox("INVALID Product ID", mSku);
						success = false;
						break;
				}

				return success;
			}
		}


		private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

			@Override
			protected Boolean doInBackground(GetUserIdResponse... getUserIdResponses) {

				boolean success = false;
				GetUserIdResponse getUserIdResponse = getUserIdResponses[0];
				if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
					String currentUserId = getUserIdResponse.getUserId();

					setCurrentUser(currentUserId);
					// A set is used so a SKU found in both price maps is requested only once.
					Set<String> productSet = new HashSet<String>();

					for (String key : mStorePricesMap.keySet()) {
						productSet.add(key);
					}

					for (String key : mConsumablesStorePricesMap.keySet()) {
						productSet.add(key);
					}

					PurchasingManager.initiateItemDataRequest(productSet);

					success = true;
				}
				else
				{
					System.out.println("onGetUserIdResponse: Unable to get user ID.");
				}
				return success;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// This runs on the main thread only after the user id request succeeded and
				// setCurrentUser has switched the preferences file.
				super.onPostExecute(result);
				if (result)
				{
					updateParams();

					Context appContext =  mMainActivity.getApplicationContext();

					SharedPreferences settings = appContext.getSharedPreferences(
							getCurrentUser(), Context.MODE_PRIVATE);

					// Opens the same file as getSharedPreferencesForCurrentUser, but through the
					// application context. The offset defaults to BEGINNING for a user with no
					// saved offset.
					Offset storedOffset = Offset.fromString(settings.getString(OFFSET, Offset.BEGINNING.toString()));
					PurchasingManager.initiatePurchaseUpdatesRequest(storedOffset);

				}

			}
		}


		private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

			@Override
			protected Void doInBackground(ItemDataResponse... itemDataResponses) {

				final ItemDataResponse itemDataResponse = itemDataResponses[0];
				switch (itemDataResponse.getItemDataRequestStatus()) {
					// There is no break here, so execution falls through and the available items
					// are still stored.
					case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
						// log the unavailable skus, then store the valid items
						if (mMainActivity.isLogEnable()) {
							for (String s : itemDataResponse.getUnavailableSkus()) {
								System.out.println("Unavailable SKU:" + s);
							}
						}
					case SUCCESSFUL:
						// store the price of each item
						Map<String, Item> items = itemDataResponse.getItemData();

						for (String key : items.keySet()) {
							Item i = items.get(key);

							mMainActivity.log(String
									.format("Item: %s, Type: %s, SKU: %s, Price: %s, Description: %s",
											i.getTitle(), i.getItemType(),
											i.getSku(), i.getPrice(), i
													.getDescription()));
							// Entitled items are priced in mStorePricesMap, and every other item
							// type goes to mConsumablesStorePricesMap.
							if (i.getItemType() == Item.ItemType.ENTITLED) {
								mStorePricesMap.put(i.getSku(), i.getPrice());
							} else {
								mConsumablesStorePricesMap.put(i.getSku(),
										i.getPrice());
							}
						}
						// Set only after an item data request succeeds; a FAILED response leaves
						// the flag unchanged.
						mIsBillingSupported = true;


						break;
					case FAILED:
						System.out.println("ItemDataResponse - fail");
						break;
				}

				return null;
			}

		}


		private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... purchaseUpdatesResponses) {


				boolean success = false;

				PurchaseUpdatesResponse purchaseUpdatesResponse = purchaseUpdatesResponses[0];

				String userId = getCurrentUser();
				// Updates for a user other than the current one are ignored and return false, so
				// onPostExecute skips updateParams.
				if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
					success = false;
				} else {
					// Revoked SKUs are processed before the status is checked, so a FAILED
					// response still applies its revocations.
					for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {

						mMainActivity.log("Revoked Sku " + sku);

						onItemPurchaseRefund(sku);

					}
					switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
						case SUCCESSFUL:
							for (final Receipt receipt : purchaseUpdatesResponse
									.getReceipts()) {
								final String sku = receipt.getSku();

								// Only entitled receipts are restored from updates; consumable
								// receipts are just printed.
								switch (receipt.getItemType()) {
									case ENTITLED:
										mMainActivity.log("Restore ENTITLED" + sku);
										onItemPurchased(sku);

										break;

									default:
										break;

								}

								printReceipt(receipt);
							}
							// The offset is saved for each user so the next request resumes after
							// this page. When isMore is true, another request follows with this
							// offset, and each page comes back through this task.
							Offset newOffset = purchaseUpdatesResponse.getOffset();
							setUserPreferences(OFFSET, newOffset.toString());
							if (purchaseUpdatesResponse.isMore()) {
								mMainActivity.log("Initiating Another Purchase Updates with offset: "
												+ newOffset.toString());
								PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
							}
							success = true;
							break;
						case FAILED:
							System.out.println("Restore Amazon In App Failed");
							break;

						default:
							break;
					}
				}


				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// updateParams runs only for a successful page that belongs to the current user.
				if (result) {
					updateParams();
				}
			}

		}


	}

}
