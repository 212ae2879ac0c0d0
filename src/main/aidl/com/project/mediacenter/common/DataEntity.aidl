package com.project.mediacenter.common;

parcelable DataEntity;
