package com.norvivex.recorder.network.operations.users.data;

import com.norvivex.recorder.network.data.DataFilter;

public class UserDataFilter extends DataFilter
{
}
