/*
 * Requests the user list from users.json with query parameters assembled in two stages. First come
 * the parameters of the base user operation, which receives the included data types and the
 * period. Then OperationUtils appends the filter's parameters to that same list.
 */
package com.norvivex.recorder.network.operations.users;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GetUserListOperation extends UserOperation {

    /**
     * May be null, as the constructor annotation allows; it is handed to OperationUtils unchanged.
     */
    private UserDataFilter userDataFilter;

    public GetUserListOperation(String url,
                                @Nullable UserDataFilter userDataFilter,
                                List<UserDataType> includedUserData,
                                DateRange filterPeriod) {
        super(url, includedUserData, filterPeriod);
        this.userDataFilter = userDataFilter;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        final ParameterList urlParameters = super.getNameValuePairs();
        // The filter writes into the list the base class returned, so base parameters come before
        // filter ones.
        OperationUtils.parseUserDataFilter(urlParameters, userDataFilter);

        return urlParameters;
    }

    @Override
    protected String getMethodName() {
        return "users.json";
    }
}
