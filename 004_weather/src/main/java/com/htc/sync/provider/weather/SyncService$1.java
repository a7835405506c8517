package com.htc.sync.provider.weather;
