/*
 * Builds the ContactProvider in onCreate on a retained fragment, so the same edited list instance
 * survives configuration changes of its activity.
 */
package com.syvovo.madcontacts;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.syvovo.madcontacts.advancedrecyclerview.ContactListModel;

public class ContactProviderFragment extends Fragment
{
	private ContactListModel contactProvider;
	
	public ContactListModel getContactProvider()
	{
		return contactProvider;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		contactProvider = new ContactProvider(getContext());
	}
}
