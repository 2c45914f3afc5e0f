package com.ixretia.policy.validation;
