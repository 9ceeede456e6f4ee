package com.zensaria.tvdeploy
